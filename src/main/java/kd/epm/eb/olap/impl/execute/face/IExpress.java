package kd.epm.eb.olap.impl.execute.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 规则公式的表达式：成员引用、数值及 + - * / 运算
 */
public interface IExpress {

    /** 是否含数值 */
    boolean checkRightHasNumber();

    String toMdx();

    /**
     * 表达式的值；空值参与加减时按 0，参与乘除时结果为空
     *
     * @param cell 成员引用（维度编码 -> 成员编码）所指单元格的值
     */
    BigDecimal calc(Function<Map<String, String>, BigDecimal> cell);

    /** 收集表达式中的成员引用 */
    void collectRefs(List<Map<String, String>> refs);
}
