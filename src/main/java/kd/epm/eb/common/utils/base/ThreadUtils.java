/*
 * Names the calling method, for use as a log key.
 */
package kd.epm.eb.common.utils.base;

public class ThreadUtils {

    /**
     * 调用者的“类名#方法名”，用作日志键。
     */
    public static String getPluginAlgoKeyString() {
        // Element 0 is getStackTrace itself and element 1 is this method, so element 2 is the
        // caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        return caller.getClassName() + "#" + caller.getMethodName();
    }
}
