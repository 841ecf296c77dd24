/*
 * Declares two audit event constants, ReportImport and ExcelApi, with no extra data.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * 多维数据写入的审计事件
 */
public enum OlapDataAuditEventEnum {
    ReportImport, ExcelApi
}
