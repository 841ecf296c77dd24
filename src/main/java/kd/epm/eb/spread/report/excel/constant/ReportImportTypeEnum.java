/*
 * Report import modes: the open report only, or a batch import.
 */
package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表导入的方式：导入当前打开的报表，批量导入（多个页签、多个组织）
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE,
    IMPORT_BATCH
}
