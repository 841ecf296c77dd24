package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /** 异常的堆栈文本 */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
