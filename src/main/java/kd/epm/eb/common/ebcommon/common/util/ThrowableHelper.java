package kd.epm.eb.common.ebcommon.common.util;

public class ThrowableHelper {

    /** 异常信息，没有时为异常类名 */
    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
