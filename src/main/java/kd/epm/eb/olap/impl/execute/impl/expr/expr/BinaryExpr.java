/*
 * Expression-tree node that holds an operator and two subexpressions. MDX output, evaluation and
 * reference collection all recurse into both sides. For '=' the value is the right side alone,
 * while the MDX still shows both sides.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 二元运算：+ - * /，及赋值 =（左式 = 右式）
 */
public class BinaryExpr implements IExpress {

    private final char operator;
    private final IExpress left;
    private final IExpress right;

    public BinaryExpr(char operator, IExpress left, IExpress right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public IExpress getRight() {
        return right;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True if either side contains a number, not only the right side.
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public String toMdx() {
        String mdx = left.toMdx() + operator + right.toMdx();
        // Every non-assignment is wrapped in parentheses, so nesting needs no precedence rules.
        // a*(b+c) renders as "(a*(b+c))", and x=a+b as "x=(a+b)".
        return operator == '=' ? mdx : "(" + mdx + ")";
    }

    @Override
    public BigDecimal calc(Function<Map<String, String>, BigDecimal> cell) {
        // The right side is evaluated first. For '=' the left side is never evaluated.
        BigDecimal r = right.calc(cell);
        if (operator == '=') {
            return r;
        }
        BigDecimal l = left.calc(cell);
        switch (operator) {
            case '+':
            case '-':
                // Both null gives null, and a single null counts as zero. null + 5 = 5, and 7 -
                // null = 7.
                if (l == null && r == null) {
                    return null;
                }
                l = l == null ? BigDecimal.ZERO : l;
                r = r == null ? BigDecimal.ZERO : r;
                return operator == '+' ? l.add(r) : l.subtract(r);
            case '*':
                // Any null operand gives null.
                return l == null || r == null ? null : l.multiply(r);
            default:
                // The default branch handles '/' and any other operator. A null operand or a zero
                // divisor gives null. DECIMAL64 keeps 16 significant digits, so 1/3 gives
                // 0.3333333333333333.
                return l == null || r == null || r.signum() == 0 ? null : l.divide(r, MathContext.DECIMAL64);
        }
    }

    @Override
    public void collectRefs(List<Map<String, String>> refs) {
        // Left references are collected before right ones, so the list follows the expression's
        // left-to-right order.
        left.collectRefs(refs);
        right.collectRefs(refs);
    }
}
