/*
 * Holds the state of one import: the headless page whose custom params carry the request, the task
 * to report progress to, the error manager, and the running counters for files, workbooks and
 * sheets. Parameter getters read the page's custom params on every call. Id-like values go through
 * IDUtils.toLong, and the rest are cast to String. The import code sets the counters, and
 * getImportProgress combines them.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

/**
 * 一次导入的上下文：报表页面传给导入对话框、对话框又带回的参数（页面的 custom params），导入中的计数与错误
 * <p>
 * 参数：modelId、importType（ReportImportTypeEnum 的名称）、processType（ProcessTypeEnum 的 number）、schemeId、
 * schemeBizRange、taskProcessId，当前报表的 entityId、entityViewId、periodId、dataTypeId、versionId、reportProcessId、
 * templateNumber、dataUnit；对话框的 maxsheet、maxcell、importDataType
 */
public class ImportBaseManager {

    /**
     * The page built by BgmReportImportDataTask; its custom params are the only source of the
     * getters' values.
     */
    private final IFormView formView;
    private final BgmReportImportDataTask bgmReportImportDataTask;
    /**
     * Null until the import code sets it.
     */
    private ImportErrorManager importErrorManager;
    private int importFileCount;
    private int currentWorkBookIndex;
    /**
     * globalSheetIndex counts the sheets done across all workbooks and totalSheetCount counts all
     * sheets to import; getImportProgress uses only these two.
     */
    private int globalSheetIndex;
    private int totalSheetCount;

    public ImportBaseManager(IFormView formView, BgmReportImportDataTask bgmReportImportDataTask) {
        this.formView = formView;
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    private Object param(String key) {
        FormShowParameter parameter = formView.getFormShowParameter();
        return parameter.getCustomParam(key);
    }

    private Long longParam(String key) {
        return IDUtils.toLong(param(key));
    }

    public IFormView getFormView() {
        return formView;
    }

    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Looked up by the modelId param on every call; the manager does not keep it.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public void setImportFileCount(int importFileCount) {
        this.importFileCount = importFileCount;
    }

    /**
     * Boxed on return, and never null because the field is an int.
     */
    public Integer getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    public void setCurrentWorkBookIndex(int currentWorkBookIndex) {
        this.currentWorkBookIndex = currentWorkBookIndex;
    }

    public int getGlobalSheetIndex() {
        return globalSheetIndex;
    }

    public void setGlobalSheetIndex(int globalSheetIndex) {
        this.globalSheetIndex = globalSheetIndex;
    }

    public int getTotalSheetCount() {
        return totalSheetCount;
    }

    public void setTotalSheetCount(int totalSheetCount) {
        this.totalSheetCount = totalSheetCount;
    }

    /** 已导入的页签占全部页签的百分比 */
    public int getImportProgress() {
        // Integer division rounds down, e.g. 7 of 9 sheets gives 77; a zero total gives 0 instead
        // of dividing by zero.
        return totalSheetCount == 0 ? 0 : globalSheetIndex * 100 / totalSheetCount;
    }

    public int getMaxSheetCount() {
        // Read as a long and truncated to int, so a value beyond the int range wraps.
        return longParam("maxsheet").intValue();
    }

    public int getMaxCellCount() {
        return longParam("maxcell").intValue();
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        // importType must be the exact name of a ReportImportTypeEnum constant; valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the param is
        // missing.
        return ReportImportTypeEnum.valueOf((String) param("importType"));
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        ImportDataTypeEnum type = ImportDataTypeEnum.getEnumByCode((String) param("importDataType"));
        // A code that maps to no type falls back to value_cover_import.
        return type == null ? ImportDataTypeEnum.value_cover_import : type;
    }

    public String getProcessType() {
        // The value is cast, not converted, so the param must hold a String here or a
        // ClassCastException follows; the same holds for templateNumber and dataUnit.
        return (String) param("processType");
    }

    public Long getModelId() {
        // Also decides which model cache getModelCacheHelper opens.
        return longParam("modelId");
    }

    public Long getSchemeId() {
        return longParam("schemeId");
    }

    public Long getSchemeBizRange() {
        return longParam("schemeBizRange");
    }

    public Long getTaskProcessId() {
        return longParam("taskProcessId");
    }

    public Long getCurrentEntityId() {
        return longParam("entityId");
    }

    public Long getCurrentEntityViewId() {
        return longParam("entityViewId");
    }

    public Long getCurrentPeriodId() {
        return longParam("periodId");
    }

    public Long getCurrentDataTypeId() {
        return longParam("dataTypeId");
    }

    public Long getCurrentVersionId() {
        return longParam("versionId");
    }

    public Long getCurrentReportProcessId() {
        return longParam("reportProcessId");
    }

    public String getCurrentTemplateNumber() {
        return (String) param("templateNumber");
    }

    public String getCurrentDataUnit() {
        return (String) param("dataUnit");
    }
}
