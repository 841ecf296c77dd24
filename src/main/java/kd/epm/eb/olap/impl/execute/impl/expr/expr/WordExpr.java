/*
 * A word node of a rule formula. The constructor splits the text into a dimension-to-member map,
 * and that map drives both the value lookup and reference collection.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 词：成员引用 维度.成员[,维度.成员...]，或 null
 */
public class WordExpr implements IExpress {

    private final String text;
    /**
     * Insertion order follows the text. The same instance is handed to the cell function and added
     * to refs, so it is not copied.
     */
    private final Map<String, String> members = new LinkedHashMap<>();

    public WordExpr(String text) {
        this.text = text;
        // "Metric.M1,Entity.E1" becomes {Metric=M1, Entity=E1}. The split is at the first dot, so
        // "Metric.A.B" maps Metric to "A.B".
        for (String part : text.split(",")) {
            int dot = part.indexOf('.');
            // A part with no dot, or one starting with a dot, is skipped, so "null" leaves the map
            // empty.
            if (dot > 0) {
                members.put(part.substring(0, dot), part.substring(dot + 1));
            }
        }
    }

    @Override
    public boolean checkRightHasNumber() {
        return false;
    }

    @Override
    public String toMdx() {
        return text;
    }

    @Override
    public BigDecimal calc(Function<Map<String, String>, BigDecimal> cell) {
        // A word with no member reference, such as null, evaluates to null.
        return members.isEmpty() ? null : cell.apply(members);
    }

    @Override
    public void collectRefs(List<Map<String, String>> refs) {
        // Words without references add nothing, so only real cell references are collected.
        if (!members.isEmpty()) {
            refs.add(members);
        }
    }
}
