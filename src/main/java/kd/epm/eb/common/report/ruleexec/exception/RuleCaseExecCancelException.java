/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package kd.epm.eb.common.report.ruleexec.exception;

/** 规则方案执行被终止 */
public class RuleCaseExecCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseExecCancelException(String message) {
        super(message);
    }
}
