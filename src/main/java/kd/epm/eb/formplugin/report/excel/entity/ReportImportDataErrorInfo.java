/*
 * Holds one import error: a description plus where it happened (file, sheet, row), with row -1 and
 * empty strings left for any place not given.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 导入模型数据错误信息
 */
public class ReportImportDataErrorInfo {
    // 错误描述
    private String errorDesc = "";
    // 行数
    private int rowIndex = -1;
    // sheet表名
    private String sheetName ="";
    // 文件名
    private String fileName ="";

    /**
     * 报表导入数据错误信息
     * @param errorDesc 错误描述
     */
    public ReportImportDataErrorInfo(String errorDesc) {
        // Only the description is set, so the sheet name and file name stay empty and the row
        // stays -1, for an error with no position.
        this.errorDesc = errorDesc;
    }

    /**
     * 报表导入数据错误信息
     * @param errorDesc 错误描述
     * @param sheetName sheet表名
     * @param rowIndex 行数
     */
    public ReportImportDataErrorInfo(String errorDesc, String sheetName, int rowIndex) {
        this.errorDesc = errorDesc;
        this.sheetName = sheetName;
        // The file name is not set by either constructor, so it stays empty until setFileName is
        // called.
        this.rowIndex = rowIndex;
    }

    /**
     * get错误描述
     */
    public String getErrorDesc() {
        return errorDesc;
    }

    /**
     * set错误描述
     */
    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    /**
     * get行数
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * set行数
     */
    public void setRowIndex(int rowIndex) {
        // Any int is stored as given; no range check is made.
        this.rowIndex = rowIndex;
    }

    /**
     * get sheet表名
     */
    public String getSheetName() {
        return sheetName;
    }

    /**
     * set sheet表名
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 错误级别划分
     */
    public enum ErrorLevel {
        /**
         * Constants run from the narrowest scope, a single cell, to the whole file.
         */
        CELL, // 单元格级别
        SHEET, // SHEET级别
        FILE   // 文件级别
    }
}
