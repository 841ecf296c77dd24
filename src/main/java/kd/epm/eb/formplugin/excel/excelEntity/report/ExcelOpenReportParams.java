/*
 * Carries one Excel open-report request. The template, organization member, organization view and
 * report process ids are fixed in the constructor, and the value is filled in later for requests
 * that submit cells. IExcelOpenReportBaseService reads the ids to set up the report plugin and
 * casts the value to a list of cell maps.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.io.Serializable;

/**
 * Excel 打开报表的请求：模板、组织（成员 id）及组织视图、报表进度（eb_reportprocess），
 * 及请求的值（提交单元格时为 [{"r": 行, "c": 列, "v": 值}]）
 */
public class ExcelOpenReportParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Long orgId;
    private final Long orgViewId;
    private final Long processId;
    /**
     * Null until setValue is called; pluginCellValueUpdate casts it to List<Map<String, Object>>,
     * so a value of any other shape fails there.
     */
    private Object value;

    public ExcelOpenReportParams(Long templateId, Long orgId, Long orgViewId, Long processId) {
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgViewId = orgViewId;
        this.processId = processId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
