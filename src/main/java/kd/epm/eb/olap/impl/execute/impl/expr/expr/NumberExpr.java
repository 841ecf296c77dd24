/*
 * A numeric literal node of a rule formula. It reports that it holds a number, prints its text
 * unchanged and contributes no member references.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public class NumberExpr implements IExpress {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    @Override
    public String toMdx() {
        return text;
    }

    @Override
    public BigDecimal calc(Function<Map<String, String>, BigDecimal> cell) {
        // The value is parsed from the text on each call. The parser only passes digits with an
        // optional fraction, such as "2.5".
        return new BigDecimal(text);
    }

    /**
     * A literal references no cell, so the list stays unchanged.
     */
    @Override
    public void collectRefs(List<Map<String, String>> refs) {
    }
}
