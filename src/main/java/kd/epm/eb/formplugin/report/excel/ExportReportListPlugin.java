/*
 * Drives a report export options dialog. On creation it requires a template id from the show
 * parameters and limits the bill list to that template. For data exports it preloads the
 * remembered split-merged-cells and include-page-dimension choices, then sets which options are
 * visible and defaults the export-data flag from the report's approval status. When the export
 * button is clicked it saves the remembered choices, builds one ReportExportDataRequest from the
 * show parameters and the dialog's fields, returns it in a list to the parent form, and closes.
 * Nearly every input comes from the parent's custom parameters, so the parent must supply them
 * when opening this dialog.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

public class ExportReportListPlugin extends AbstractBaseFormPlugin {

    /**
     * A shared singleton used both to load the remembered checkbox values on open and to save them
     * on export, always under the key "bgm_exportreportlist".
     */
    private final static ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {

        Long templateId = getTemplateId();// 模板id

        // A missing or empty template id stops the dialog before any control is set up.
        if (IDUtils.isEmptyLong(templateId)) {
            throw new KDBizException(ResManager.loadKDString("模板获取失败。", "ExportReportListPlugin_01", "epm-eb-formplugin", new Object[0]));
        }

        BillList billlistap = this.getView().getControl("billlistap");


        // The list shows only the row whose id equals the template id.
        QFilter filter = new QFilter("id", "=", templateId);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billlistap.setFilterParameter(fp);

        this.setUserRememberValue();

        setVisible();

        setDefault();
    }

    /**
     * 默认设置
     */
    private void setDefault() {

        // Runs after the remembered values are loaded and sets only isexportdata, which is visible
        // only for template exports.
        getModel().setValue("isexportdata", getDefaultIncludeData());
    }

    /**
     * 默认是否导出数据
     * 默认根据 报表流程状态决定
     */
    private boolean getDefaultIncludeData() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object billstatus = customParams.get("billstatus");

        Long reportProcessId = getReportProcessId();

        // The approval bill status of the report process is checked first; if it is "B" or "E" the
        // result is true regardless of the billstatus parameter.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcessId, "eb_reportprocess");
        if (dynamicObject != null) {
            DynamicObject approvebill = dynamicObject.getDynamicObject("approvebill");
            if (approvebill != null) {
                String approveBillStatus = approvebill.getString("billstatus");
                if (StringUtils.equals("B", approveBillStatus)|| StringUtils.equals("E", approveBillStatus)) {
                    return true;
                }
            }
        }
        // Otherwise the billstatus custom parameter is checked against the same two codes; a
        // missing parameter gives false.
        return billstatus != null && (StringUtils.equals("B", billstatus.toString()) || StringUtils.equals("E", billstatus.toString()));
    }

    /**
     * 设置控制元素的显示隐藏
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        // A null export type hides all three options, since it equals neither constant.
        this.getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum,
                "checkbox_isdividecell", "checkbox_includepagedim");

        this.getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum, "isexportdata");

    }

    /**
     * 获取合并单元格拆分 与 包含页面维记忆信息
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        // Only template exports skip this step; a data export or a missing export type both read
        // the remembered values.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }

        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_exportreportlist");
        // A missing memory entry is raised as an error rather than leaving the checkbox at its
        // default.
        if (userRemember == null) {
            throw new KDBizException(ResManager.loadKDString("获取合并单元格拆分的用户记忆失败。", "ExportReportListPlugin_02", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_isdividecell", userRemember.getValue());

        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_exportreportlist");
        if (isIncludePageDim == null) {
            throw new KDBizException(ResManager.loadKDString("获取包含页面维的用户记忆失败。", "ExportReportListPlugin_03", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("checkbox_includepagedim", isIncludePageDim.getValue());
    }

    /**
     * 获取当前组织id
     */
    private Long getCurrentOrgId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The entityId parameter is passed on as the current org id in the request.
        return IDUtils.toLong(formShowParameter.getCustomParam("entityId"));
    }

    /**
     * 获取模板id
     */
    private Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("templateId"));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_export"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btn_export", clickKey)) {
            this.handleUserRemember();
            List<ReportExportDataRequest> reportExportDataRequests = this.exportReportData();
            this.getView().returnDataToParent(reportExportDataRequests);
            this.getView().close();
        }
    }

    /**
     * 处理用户记忆
     */
    private void handleUserRemember() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();

        // Mirrors setUserRememberValue: values are saved in the same cases they are loaded, using
        // the current checkbox states.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            return;
        }
        userRememberController.saveIsDivideCell(isDivideCell(), "bgm_exportreportlist");

        userRememberController.saveIsIncludePageDim(isIncludePageDim(), "bgm_exportreportlist");
    }

    /**
     * 导出报表数据
     */
    private List<ReportExportDataRequest> exportReportData() {

        try {
            // Every failure is logged and rethrown as KDBizException: business exceptions keep
            // only their message, and any other exception is turned into text by ThrowableHelper.
            return this.createReportExportDataRequestList();
        } catch (Exception exception) {
            log.error(this.getClass().getName());
            log.error(exception);
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }

    }

    /**
     * 是否导出数据。
     */
    private boolean isExportData() {
        return (boolean) getModel().getValue("isexportdata");
    }

    /**
     * 创建 报表导出 请求集合
     *
     * @return list
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        // Always holds a single request, which is what the parent receives.
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);

        Map<String/*维度编码*/, String/*成员编码，空表示没有*/> defaultDimMemberMap = this.getDefaultDimMemberMap();
        // Constructor arguments come from the show parameters, except isDivideCell,
        // isIncludePageDim and isExportData, which read the dialog's fields.
        ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(this.getTemplateId(), this.getCurrentOrgId(),
                this.getOrgViewId(), this.getReportProcessId(), this.getProcessId(), this.getProcessTypeEnum(), this.getModelId(),
                this.isDivideCell(), this.isIncludePageDim(), defaultDimMemberMap,
                this.getDataUnit(), this.getExcelFileName(), this.getExcelSheetName(), this.getExportTypeEnum(), true, this.isExportData());

        reportExportDataRequests.add(reportExportDataRequest);

        reportExportDataRequest.setShowEmptyRow(this.isShowEmptyRow());
        reportExportDataRequest.setShowEmptyCol(this.isShowEmptyCol());
        // At most one of the display flags below is set to true, the one equal to showDimType; a
        // missing showDimType resolves to NAME, so only setShowDimName receives true.
        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        reportExportDataRequest.setShowDimNumber(showDimType == MemberDisplayTypeEnum.NUMBER);
        reportExportDataRequest.setShowDimName(showDimType == MemberDisplayTypeEnum.NAME);
        reportExportDataRequest.setShowDimNameNumber(showDimType == MemberDisplayTypeEnum.NAMEANDNUMBER);
        reportExportDataRequest.setShowDimSimNameNumber(showDimType == MemberDisplayTypeEnum.SIMNAMENUMBER);
        reportExportDataRequest.setShowDimLongName(showDimType == MemberDisplayTypeEnum.LONGNAME);
        reportExportDataRequest.setShowDimLongNumber(showDimType == MemberDisplayTypeEnum.LONGNUMBER);
        reportExportDataRequest.setShowDimLongNameNumber(showDimType == MemberDisplayTypeEnum.LONGNAMENUMBER);
        reportExportDataRequest.setShowSimName(showDimType == MemberDisplayTypeEnum.SIMPLENAME);
        reportExportDataRequest.setFormId(this.getBizEntityNumber());
        reportExportDataRequest.setFilterMemberList(this.getFilter());
        // Each limit is applied only when the model defines the property; otherwise its setter is
        // not called. When applied, the value must parse as an int.
        IDataEntityProperty MAX_EXPORT_SIZE_Prop = getModel().getProperty("maxexportsize");
        if (MAX_EXPORT_SIZE_Prop != null) {
            Object maxExportSizeObj = this.getModel().getValue("maxexportsize");
            reportExportDataRequest.setMaxExportSize(Integer.parseInt(maxExportSizeObj.toString()));
        }
        IDataEntityProperty EXPORT_TIMOUT_Prop = getModel().getProperty("exporttimout");
        if (EXPORT_TIMOUT_Prop != null) {
            Object exporttimoutObj = this.getModel().getValue("exporttimout");
            reportExportDataRequest.setExportTimeout(Integer.parseInt(exporttimoutObj.toString()));
        }
        IDataEntityProperty MAX_EXPORT_SHEET_SIZE_Prop = getModel().getProperty("maxexportsheet");
        if (MAX_EXPORT_SHEET_SIZE_Prop != null) {
            Object maxExportSheetSizeObj = this.getModel().getValue("maxexportsheet");
            reportExportDataRequest.setMaxExportSheet(Integer.parseInt(maxExportSheetSizeObj.toString()));

        }
        IDataEntityProperty MAX_EXPORT_ENTITY_SIZE_Prop = getModel().getProperty("maxexportentity");
        if (MAX_EXPORT_ENTITY_SIZE_Prop != null) {
            Object maxExportEntitySizeObj = this.getModel().getValue("maxexportentity");
            reportExportDataRequest.setMaxExportEntity(Integer.parseInt(maxExportEntitySizeObj.toString()));

        }
        return reportExportDataRequests;
    }

    /**
     * 获取导出类型
     */
    private ReportExportTypeEnum getExportTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if (exportType == null) {
            return null;
        }
        // Any non-null value whose text differs from EXPORT_DATA's is treated as a template
        // export.
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ?
                ReportExportTypeEnum.EXPORT_DATA : ReportExportTypeEnum.EXPORT_TEMPLATE;

    }

    /**
     * 获取过滤成员
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, List<MemberCondition>>> getFilter() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterInfo = formShowParameter.getCustomParam("filterInfo");
        // filterInfo is a serialized string decoded by ObjectSerialUtil; an empty or missing value
        // yields null, which the request receives as is.
        if (StringUtils.isNotEmpty(filterInfo)) {
            return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfo);
        } else {
            return null;
        }

    }

    /**
     * 获取 显示成员类型
     */
    private MemberDisplayTypeEnum getShowDimType() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object showDimType = formShowParameter.getCustomParam("showDimType");
        if (showDimType == null) {
            return MemberDisplayTypeEnum.NAME;
        }

        // The parameter is matched against each constant's index; a missing parameter or an
        // unmatched number falls back to NAME, while a non-numeric value throws
        // NumberFormatException.
        int i = Integer.parseInt(showDimType.toString());
        for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
            if (value.index == i) {
                return value;
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * 是否显示空行
     */
    private boolean isShowEmptyRow() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isShowEmptyRow = formShowParameter.getCustomParam("isShowEmptyRow");
        if (isShowEmptyRow == null) {
            return true;
        }
        // Only a Boolean is honoured here: Boolean.TRUE gives true, but the string "true" gives
        // false; a missing parameter gives true.
        return isShowEmptyRow instanceof Boolean ? (boolean) isShowEmptyRow : false;

    }

    /**
     * 是否显示空列
     */
    private boolean isShowEmptyCol() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isShowEmptyCol = formShowParameter.getCustomParam("isShowEmptyCol");
        if (isShowEmptyCol == null) {
            return true;
        }
        // This compares text instead, so both Boolean.TRUE and the string "true" give true; a
        // missing parameter gives true.
        return StringUtils.equals("true", isShowEmptyCol.toString());

    }

    /**
     * 获取流程类型
     */
    private ProcessTypeEnum getProcessTypeEnum() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object processType = formShowParameter.getCustomParam("processType");
        if (processType == null) {
            return null;
        }
        String s = String.valueOf(processType);
        // Matches on the enum's number text; an unknown number yields null, just as a missing
        // parameter does.
        for (ProcessTypeEnum value : ProcessTypeEnum.values()) {

            if (value.getNumber().equals(s)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取组织视图id
     */
    private Long getOrgViewId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object orgViewId = formShowParameter.getCustomParam("orgViewId");
        if (orgViewId == null) {
            return null;
        }
        return IDUtils.toLong(orgViewId);
    }

    /**
     * 获取单位
     */
    private Integer getDataUnit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataUnit = formShowParameter.getCustomParam("dataUnit");
        if (dataUnit == null) {
            return null;
        }
        // Must be numeric text when present; a missing parameter passes null on to the request.
        return Integer.parseInt(dataUnit.toString());
    }

    /**
     * 获取默认维度成员
     */
    private Map<String, String> getDefaultDimMemberMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object defaultDimMemberMap = formShowParameter.getCustomParam("defaultDimMemberMap");
        if (defaultDimMemberMap == null) {
            // An empty map stands for no default members; otherwise the parameter is a JSON object
            // mapping dimension code to member code.
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(defaultDimMemberMap.toString(), HashMap.class);
    }

    /**
     * 获取流程id
     */
    private Long getProcessId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("processId"));
    }

    /**
     * 获取报表流程id
     */
    private Long getReportProcessId() {
        // The same id is used both for the approval lookup in getDefaultIncludeData and in the
        // export request.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("reportProcessId"));
    }

    /**
     * 实体名称
     */
    private String getEntityName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("entityName");
    }


    /**
     * 模板名称
     */
    private String getTemplateName() {
        // Loads the template record, and a missing record gives an empty name; this method is
        // called for both the file name and the sheet name.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");
        return (dynamicObject == null) ? "" : dynamicObject.getString("name");
    }

    /**
     * 版本名称
     */
    private String getVersionName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("versionName");
    }

    /**
     * Excel 文件名
     * 【模板名称_实体名称_版本名称】
     */
    private String getExcelFileName() {
        // Example: template "Budget", entity "East" and version "V1" give "Budget_East_V1".
        return getTemplateName() + "_" + getEntityName() + "_" + getVersionName();
    }

    /**
     * Excel sheet名称
     * 【模板名称】
     */
    private String getExcelSheetName() {
        return getTemplateName();
    }

    /**
     * Public, unlike the other getters; the raw modelId parameter is converted with
     * IDUtils.toLong.
     */
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
    }

    private boolean isDivideCell() {

        Object isDivideCell = this.getModel().getValue("checkbox_isdividecell");

        if (isDivideCell != null) {

            // Parses the field's text, so only a case-insensitive "true" gives true; a null value
            // gives false.
            return Boolean.parseBoolean(isDivideCell.toString());

        } else {

            return false;

        }


    }

    private boolean isIncludePageDim() {

        Object checkbox_includepagedim = this.getModel().getValue("checkbox_includepagedim");

        if (checkbox_includepagedim != null) {

            // Same rule as isDivideCell, applied to the include-page-dimension checkbox.
            return Boolean.parseBoolean(checkbox_includepagedim.toString());

        } else {

            return false;

        }


    }

}
