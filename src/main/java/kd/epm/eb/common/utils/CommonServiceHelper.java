/*
 * Shared helpers for reporting plug-in errors to the log and the user, and for writing info lines.
 */
package kd.epm.eb.common.utils;

import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommonServiceHelper {

    private static final Log log = LogFactory.getLog(CommonServiceHelper.class);

    /**
     * 插件异常统一处理：记日志，并把提示给用户。
     */
    public static void dealException(AbstractFormPlugin plugin, String algoKey, Exception ex) {
        log.error(algoKey, ex);
        // A KDBizException always shows its own message. Any other exception shows its message, or
        // its toString when the message is null.
        String message = ex instanceof KDBizException || ex.getMessage() != null ? ex.getMessage() : ex.toString();
        plugin.getView().showErrorNotification(message);
    }

    public static void handleLog(Log log, String title, String content) {
        // Writes one info line in the form "title:content".
        log.info(title + ":" + content);
    }
}
