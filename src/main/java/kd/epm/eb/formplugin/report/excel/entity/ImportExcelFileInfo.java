/*
 * Holds one uploaded Excel file as its file name and the still-open input stream. Both are fixed
 * at construction, and whoever reads the stream is responsible for it.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

/**
 * 一个导入的 Excel 文件
 */
public class ImportExcelFileInfo {

    private final String fileName;
    private final InputStream inputStream;

    public ImportExcelFileInfo(String fileName, InputStream inputStream) {
        this.fileName = fileName;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
