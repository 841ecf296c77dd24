/*
 * Business exception thrown by ExportExceptionHelper once an export passes its recorded deadline.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 导出超时
 */
public class KDEpmExportTimeoutException extends KDBizException {

    public KDEpmExportTimeoutException(String message) {
        super(message);
    }
}
