package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /** 异常信息，没有时为异常类名 */
    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /** 异常的堆栈文本 */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
