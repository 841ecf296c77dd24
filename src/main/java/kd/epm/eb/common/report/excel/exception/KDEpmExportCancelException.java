/*
 * Business exception raised when an export is cancelled, carrying the given message.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 导出已取消
 */
public class KDEpmExportCancelException extends KDBizException {

    public KDEpmExportCancelException(String message) {
        super(message);
    }
}
