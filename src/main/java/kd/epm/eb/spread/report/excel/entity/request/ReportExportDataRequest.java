/*
 * Holds the parameters for exporting one report as a serializable bean. The full constructor sets
 * the template, organization and view, both process ids, model, page-dimension members, data unit,
 * file and sheet names, and export type. Period, data type, version, filters, by-organization
 * settings, display flags and limits are filled in later through setters. ReportExportTaskRequest
 * reads the model id and the four export limits from the first request in its list and treats a
 * limit of 0 as unset.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 要导出的一张报表：模板、组织（及其视图）、报表进度（eb_reportprocess）与任务进度、体系、页面维度成员、过滤条件
 */
public class ReportExportDataRequest implements Serializable {

    /**
     * Fixed serial version, which Java serialization checks when a stored request is read back.
     */
    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long entityId;
    private Long entityViewId;
    private Long processId;
    private Long reportProcessId;
    private ProcessTypeEnum processType;
    private Long modelId;
    /**
     * Period, data type and version are not set by either constructor and stay null until their
     * setters are called.
     */
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Returned boxed by getDivideCell, so the getter never yields null.
     */
    private boolean divideCell;
    private boolean includePageDim;
    /**
     * Stored as the caller's map, not a copy, so later changes made by the caller show through
     * getDefaultDimMemberMap.
     */
    private Map<String, String> defaultDimMemberMap;
    /**
     * Boxed, so it may be null when the caller passes none.
     */
    private Integer dataUnit;
    private String fileName;
    private String sheetName;
    private ReportExportTypeEnum exportTypeEnum;
    private boolean removeRange;
    private boolean exportData;
    /**
     * Each entry maps a string key to a list of member conditions; the list stays null until
     * setFilterMemberList.
     */
    private List<Map<String, List<MemberCondition>>> filterMemberList;
    /** 按组织导出：方案、数据集、组织范围、模板 */
    private Long schemeId;
    private Long dataSetId;
    /**
     * The by-organization range and template ids are only set through their setters and stay null
     * otherwise.
     */
    private RangeEnum exportByOrgRange;
    private Set<Long> exportByOrgTemplateIdSet;
    /**
     * Empty rows and columns are shown by default; field initializers run before either
     * constructor body, so both constructors keep these true.
     */
    private boolean showEmptyRow = true;
    private boolean showEmptyCol = true;
    /**
     * The remaining display flags start false and only change through their setters.
     */
    private boolean showDimNumber;
    private boolean showDimName;
    private boolean showDimNameNumber;
    private boolean showDimSimNameNumber;
    private boolean showDimLongName;
    private boolean showDimLongNumber;
    private boolean showDimLongNameNumber;
    private boolean showSimName;
    private String formId;
    /** 导出限制，0 为未设置 */
    private int maxExportSize;
    /**
     * Timeout, sheet and organization limits follow the same rule as maxExportSize:
     * ReportExportTaskRequest replaces any value of 0 or less with its own default.
     */
    private int exportTimeout;
    private int maxExportSheet;
    private int maxExportEntity;

    /**
     * Leaves every reference field null and every limit 0, for callers that fill the request
     * through setters.
     */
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
        // Fields the full constructor does not take keep their initial values: nulls, zero limits,
        // and the show flags described above.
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

    /**
     * Boxes the primitive field, so the result is never null.
     */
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

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(RangeEnum exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    public void setExportByOrgTemplateIdSet(Set<Long> exportByOrgTemplateIdSet) {
        this.exportByOrgTemplateIdSet = exportByOrgTemplateIdSet;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public int getMaxExportSheet() {
        return maxExportSheet;
    }

    public void setMaxExportSheet(int maxExportSheet) {
        this.maxExportSheet = maxExportSheet;
    }

    public int getMaxExportEntity() {
        return maxExportEntity;
    }

    public void setMaxExportEntity(int maxExportEntity) {
        this.maxExportEntity = maxExportEntity;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    /**
     * Same boxing as getIncludePageDim.
     */
    public Boolean getDivideCell() {
        return divideCell;
    }

    public boolean isRemoveRange() {
        return removeRange;
    }

    public boolean isExportData() {
        return exportData;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        this.showDimNumber = showDimNumber;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        this.showDimNameNumber = showDimNameNumber;
    }

    public boolean isShowDimSimNameNumber() {
        return showDimSimNameNumber;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        this.showDimSimNameNumber = showDimSimNameNumber;
    }

    public boolean isShowDimLongName() {
        return showDimLongName;
    }

    public void setShowDimLongName(boolean showDimLongName) {
        this.showDimLongName = showDimLongName;
    }

    public boolean isShowDimLongNumber() {
        return showDimLongNumber;
    }

    public void setShowDimLongNumber(boolean showDimLongNumber) {
        this.showDimLongNumber = showDimLongNumber;
    }

    public boolean isShowDimLongNameNumber() {
        return showDimLongNameNumber;
    }

    public void setShowDimLongNameNumber(boolean showDimLongNameNumber) {
        this.showDimLongNameNumber = showDimLongNameNumber;
    }

    public boolean isShowSimName() {
        return showSimName;
    }

    public void setShowSimName(boolean showSimName) {
        this.showSimName = showSimName;
    }
}
