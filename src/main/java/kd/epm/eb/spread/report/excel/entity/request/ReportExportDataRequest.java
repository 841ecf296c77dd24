package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 要导出的一张报表：模板、组织（及其视图）、报表进度（eb_reportprocess）与任务进度、体系、页面维度成员、过滤条件
 */
public class ReportExportDataRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long entityId;
    private Long entityViewId;
    private Long processId;
    private Long reportProcessId;
    private ProcessTypeEnum processType;
    private Long modelId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private boolean divideCell;
    private boolean includePageDim;
    private Map<String, String> defaultDimMemberMap;
    private Integer dataUnit;
    private String fileName;
    private String sheetName;
    private ReportExportTypeEnum exportTypeEnum;
    private boolean removeRange;
    private boolean exportData;
    private List<Map<String, List<MemberCondition>>> filterMemberList;

    public ReportExportDataRequest() {
    }

    /**
     * processId：报表进度 eb_reportprocess 的 id；reportProcessId：任务进度的 id；
     * defaultDimMemberMap：维度编码 -> 页面维度的成员编码
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId,
                                   ProcessTypeEnum processType, Long modelId, boolean divideCell, boolean includePageDim,
                                   Map<String, String> defaultDimMemberMap, Integer dataUnit, String fileName,
                                   String sheetName, ReportExportTypeEnum exportTypeEnum, boolean removeRange,
                                   boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.dataUnit = dataUnit;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.removeRange = removeRange;
        this.exportData = exportData;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Boolean getIncludePageDim() {
        return includePageDim;
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public String getSheetName() {
        return sheetName;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return filterMemberList;
    }

    public void setFilterMemberList(List<Map<String, List<MemberCondition>>> filterMemberList) {
        this.filterMemberList = filterMemberList;
    }
}
