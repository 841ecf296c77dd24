/*
 * Unchecked exception signalling that a rule's range holds no executable members, so the rule is
 * skipped.
 */
package kd.epm.eb.common.report.ruleexec.exception;

/** 规则执行范围无可执行成员，跳过规则 */
public class RuleRangeNoLeafException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleRangeNoLeafException(String message) {
        super(message);
    }
}
