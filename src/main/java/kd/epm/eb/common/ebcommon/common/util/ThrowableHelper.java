/*
 * Turns a throwable into text. getMessage falls back to the class name when the message is null,
 * and toString returns the full stack trace through Commons Lang.
 */
package kd.epm.eb.common.ebcommon.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableHelper {

    /** 异常信息，没有时为异常类名 */
    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /** 异常的堆栈文本 */
    public static String toString(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
