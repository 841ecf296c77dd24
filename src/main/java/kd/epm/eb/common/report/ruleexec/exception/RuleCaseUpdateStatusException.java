/*
 * Unchecked exception carrying a message, raised when a rule case's status blocks execution.
 */
package kd.epm.eb.common.report.ruleexec.exception;

/** 规则方案状态不允许执行 */
public class RuleCaseUpdateStatusException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseUpdateStatusException(String message) {
        super(message);
    }
}
