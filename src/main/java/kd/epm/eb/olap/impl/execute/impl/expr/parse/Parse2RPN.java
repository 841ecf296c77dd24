/*
 * Parses a rule formula into one expression tree with operator-precedence parsing. It uses an
 * operand stack of expressions and an operator stack of characters. parse() must run before
 * getExpr(), which otherwise returns null. Every parse failure surfaces as
 * IllegalArgumentException carrying the formula.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;

/**
 * 公式解析：成员引用 [维度.成员,...]、数值、词（如 null）、+ - * / = 与括号，按运算优先级（逆波兰次序）组成表达式
 */
public class Parse2RPN {

    /**
     * Alternatives in order: a bracketed reference taken whole, a number with an optional
     * fraction, a word of letters, digits, _, ., $ or !, or a single operator or parenthesis.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[[^\\]]*\\]|\\d+(\\.\\d+)?|[\\w.$!]+|[-+*/=()]");

    private final String formula;
    private IExpress expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public void parse() {
        // All whitespace is removed first, including inside brackets, so "[A] = 1" parses like
        // "[A]=1".
        String text = formula.replaceAll("\\s+", "");
        Deque<IExpress> operands = new ArrayDeque<>();
        Deque<Character> operators = new ArrayDeque<>();
        Matcher matcher = TOKEN.matcher(text);
        try {
            for (int pos = 0; pos < text.length(); pos = matcher.end()) {
                // The next token must begin exactly at pos. A character no token matches, such as
                // "#", stops the parse with the remaining text.
                if (!matcher.find(pos) || matcher.start() != pos) {
                    throw new IllegalArgumentException(text.substring(pos));
                }
                String token = matcher.group();
                char c = token.charAt(0);
                if (token.length() == 1 && "+-*/=".indexOf(c) >= 0) {
                    // Equal priority reduces first, so "1-2-3" becomes (1-2)-3. '=' reduces
                    // nothing before it and has the lowest priority. In [A]=[B]+[C]*2, * and then
                    // + are reduced before =, giving A=(B+(C*2)).
                    while (!operators.isEmpty() && operators.peek() != '(' && c != '=' && priority(operators.peek()) >= priority(c)) {
                        reduce(operands, operators);
                    }
                    operators.push(c);
                } else if (c == '(') {
                    operators.push(c);
                } else if (c == ')') {
                    // An unmatched ')' or a missing operand raises a runtime exception, which the
                    // catch below turns into the parse error.
                    while (operators.peek() != '(') {
                        reduce(operands, operators);
                    }
                    operators.pop();
                } else if (Character.isDigit(c)) {
                    operands.push(new NumberExpr(token));
                } else {
                    // Brackets are stripped, so "[Metric.M1]" becomes WordExpr("Metric.M1"), while
                    // a bare word such as null is kept as written.
                    operands.push(new WordExpr(c == '[' ? token.substring(1, token.length() - 1) : token));
                }
            }
            while (!operators.isEmpty()) {
                reduce(operands, operators);
            }
            // An empty formula has no operand here and fails with the parse error.
            expr = operands.pop();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("公式无法解析：" + formula, e);
        }
        // Operands left over mean missing operators, as in "[A][B]", which is rejected.
        if (!operands.isEmpty()) {
            throw new IllegalArgumentException("公式无法解析：" + formula);
        }
    }

    private static int priority(char operator) {
        // '=' is 0, '+' and '-' are 1, and anything else ('*' or '/') is 2.
        return operator == '=' ? 0 : operator == '+' || operator == '-' ? 1 : 2;
    }

    private static void reduce(Deque<IExpress> operands, Deque<Character> operators) {
        // The right operand is popped first, so "5-2" builds BinaryExpr('-', 5, 2) and not 2-5.
        IExpress right = operands.pop();
        operands.push(new BinaryExpr(operators.pop(), operands.pop(), right));
    }

    public IExpress getExpr() {
        return expr;
    }
}
