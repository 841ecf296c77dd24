/*
 * A plain holder for the outcome of an import: a status code plus a free-form map of result
 * values, both set after construction.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.util.Map;

/**
 * 导入的结果：code 为 "failed" 时有错误日志；data 为 success、errorMessage、errorFileUrl、errorFileId
 */
public class ImportExcelResult {

    private String code;
    private Map<String, Object> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
