/*
 * A mutable bean for one floating area of a template: its first and last cell positions and its
 * range type, all kept as strings. The getters return whatever was set last, or null if nothing
 * was set.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 模板中一个浮动区域：首、末单元格（如 "B5"）与浮动类型（rangeType，"0" 为明细浮动）
 */
public class ReportImportDataFloatArea {

    private String floatAreaFirstPos;
    private String floatAreaLastPos;
    private String rangeType;

    public String getFloatAreaFirstPos() {
        return floatAreaFirstPos;
    }

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        this.floatAreaFirstPos = floatAreaFirstPos;
    }

    public String getFloatAreaLastPos() {
        return floatAreaLastPos;
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        this.floatAreaLastPos = floatAreaLastPos;
    }

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }
}
