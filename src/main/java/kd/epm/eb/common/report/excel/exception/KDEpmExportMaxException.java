/*
 * Business exception for a report whose cell count exceeds the export limit, thrown by
 * ExportExceptionHelper.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 单个报表超过导出的最大单元格数
 */
public class KDEpmExportMaxException extends KDBizException {

    public KDEpmExportMaxException(String message) {
        super(message);
    }
}
