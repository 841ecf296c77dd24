/*
 * Two constants that tell the Excel export code which kind of caller started it.
 */
package kd.epm.eb.common.enums;

/**
 * Excel 导出的调用方：报表导出、RPA
 */
public enum POIExportCallerEnum {
    REPORT, RPA
}
