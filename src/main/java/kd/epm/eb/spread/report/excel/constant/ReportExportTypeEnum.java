/*
 * Kinds of report export: data, fillable template, or by organization.
 */
package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表导出的类型：数据、可填报的模板、按组织
 */
public enum ReportExportTypeEnum {
    EXPORT_DATA,
    EXPORT_TEMPLATE,
    EXPORT_BY_ORG
}
