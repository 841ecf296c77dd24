/*
 * Unchecked, message-only exception; callers need not declare or catch it.
 */
package kd.epm.eb.common.report.ruleexec.exception;

/** 规则执行范围过大 */
public class TooMuchNumberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TooMuchNumberException(String message) {
        super(message);
    }
}
