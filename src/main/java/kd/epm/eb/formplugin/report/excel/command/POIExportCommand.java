/*
 * Runs one background report export: it builds a headless form view, turns each
 * ReportExportDataRequest into a single POI sheet through a fixed or dynamic report plugin, merges
 * those sheets into one streaming workbook, and uploads the result as a download while keeping the
 * export log's status and progress current. The public execute wraps doExecute with timeout and
 * cancel checks and always ends in afterExecute, which turns collected per-report failures into a
 * failed or partly finished status. Export by organization rebuilds the task's request list once
 * per organization, writes and uploads one workbook per organization, and compresses the uploaded
 * files into a single zip. The page cache of the headless view carries context such as the export
 * log id and the current process type between steps, and the model cache helper and the period,
 * data type and version ids are loaded once and then reused for every request of the task.
 */
package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Background task object that holds all state of one export. Only the constructor that takes a
 * non-empty request prepares the view, page cache and limits; with the no-argument constructor
 * reportExportTaskRequest stays null, so execute and afterExecute return at once and the other
 * entry points have no view to work with.
 */
@SuppressWarnings("AlibabaServiceOrDaoClassShouldEndWithImpl")
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {

    private static final Log log = LogFactory.getLog(POIExportCommand.class);

    /**
     * Headless view created by initFormView; download actions are added to it through its
     * IClientViewProxy, and its page cache is the same object as the pageCache field.
     */
    private IFormView formView;
    private IPageCache pageCache;

    /**
     * Page cache key under which the constructor stores the export log id as a string;
     * getExportfileId reads it back whenever status or progress is written.
     */
    public static final String EXPORTFILE_ID = "exportfileid";

    /**
     * Share of the whole progress bar taken by one organization in export by organization, set to
     * 1 divided by the organization count, for example 0.25 for four organizations; it stays 1.0
     * for the other export types, which do not use it.
     */
    private double ratio = 1.0d;

    /**
     * Only written into the log line at the start of doExecute, next to the current request trace
     * id.
     */
    private String reqTraceId = "";

    /**
     * Stays null when the constructor got no request or an empty request list; execute and
     * afterExecute return early in that case.
     */
    private ReportExportTaskRequest reportExportTaskRequest = null;

    /**
     * Template id mapped to the float-area row map built for that template; filled only when the
     * caller is POIExportCallerEnum.RPA and created lazily by getFloatRowRangeMap.
     */
    private Map<Long, Map<Integer, String>> floatRowRangeMap;

    /**
     * Localized label put in front of the organization part of the message for a report that
     * exceeds the cell limit; getTemplateTip below supplies the template part.
     */
    private static String getOrgTip() {
        return new MultiLangEnumBridge("组织：","ControlRuleGroupAddPlugin_7", "epm-eb-formplugin").loadKDString();
    }

    private static String getTemplateTip() {
        return new MultiLangEnumBridge("模板：","AdjustBillStateEnum_7", "epm-eb-common").loadKDString();
    }

    /**
     * 构造后台导出使用的表单视图，并调用loadData完成初始化
     *
     * @return 初始化后的表单视图
     */
    public final IFormView initFormView() {
        String formId = "bgm_exportbyorg";
        // A random page id gives every export its own page cache, so context keys written during
        // one export are not shared with another export.
        String pageId = UUID.randomUUID() + "";
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        params.setFormId(formId);
        params.setCacheExpireTime(System.currentTimeMillis() - 3600 * 1000);
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        IFormView fv = new FormView();
        // The page cache service is registered before initialize, so the view and its controller
        // work with the cache keyed by this page id.
        fv.addService(IPageCache.class, new PageCache(pageId));
        fv.initialize(params);
        IFormController srv = fv.getService(IFormController.class);
        try {
            // loadData is called by reflection; any failure is logged and rethrown as a
            // KDBizException with the same message, which makes the constructor fail.
            MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
        } catch (Exception e) {
            log.error("POIExportCommand:MethodUtils.invokeMethod error:" );
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return fv;
    }

    /**
     * A null request or an empty request list leaves the object uninitialized, so the later
     * execute is a no-op. Otherwise the limits from the request replace the field defaults (1800
     * timeout, 255 sheets, 255 organizations, 500000 cells), because field initializers run before
     * this body.
     */
    public POIExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
        if (reportExportTaskRequest == null) {
            return;
        }
        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        IFormView view = initFormView();
        this.formView = view;
        this.pageCache = view.getPageCache();
        this.reportExportTaskRequest = reportExportTaskRequest;
        // The limits copied here are read later: maxExportSize goes to every report plugin,
        // maxExportSheet and maxExportEntity are checked before writing, and exportTimeout is
        // registered at the start of execute.
        this.maxExportSize = this.reportExportTaskRequest.getMaxExportSize();
        this.exportTimeout = this.reportExportTaskRequest.getExportTimeout();
        this.maxExportSheet = this.reportExportTaskRequest.getMaxExportSheet();
        this.maxExportEntity = this.reportExportTaskRequest.getMaxExportEntity();
        // Stored so that getExportfileId can find the export log id through the view's page cache
        // when status and progress are updated.
        this.pageCache.put(EXPORTFILE_ID, reportExportTaskRequest.getExportLogId() + "");
    }

    public POIExportCommand() {
    }

    /**
     * Steps run in a fixed order: register the timeout, check for a cancel, mark the log as
     * exporting, update the queue order, run doExecute, then check for a cancel again. A cancel
     * ends with the cancelled status and a timeout ends with a failed status and a message. Any
     * other exception, such as the KDBizException for an unpreviewed template, still goes through
     * afterExecute in finally and then leaves this method.
     */
    @SuppressWarnings("deprecation")
    public final void execute() {
        log.info("export start:traceId:" + RequestContext.get().getTraceId());

        if (this.reportExportTaskRequest == null)
            return;

        // Holds the localized timeout message that is written to the log when a
        // KDEpmExportTimeoutException ends the export.
        String errorMessage = "";
        String exportFileId = this.reportExportTaskRequest.getExportLogId() + "";
        try {
            // The timeout is registered under the export log id before any work starts, so that
            // later steps can end with a KDEpmExportTimeoutException.
            log.info("--export setTimeout");
            //设置超时时间
            ExportExceptionHelper.getInstance().setTimeout(exportFileId, exportTimeout);
            //判断是否取消
            log.info("--export judgeExportCancel");
            ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
            //更新导出日志状态
            log.info("--export updateExportFileStatus");
            // Marks the export as in progress before any data is read, so the log shows the
            // running state during the long doExecute call.
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_ING.getIndex());

            // Sets this log's queue order to 0 and then asks the log service to refresh the queue
            // order of the logs still waiting.
            log.info("--export updateExportLogOrder");
            //更新报表导出排队
            ExportLogService.getInstance().updateExportLogOrder(this.reportExportTaskRequest.getExportLogId(), 0);
            log.info("--export updateExportLogOrderInQueue");
            ExportLogService.getInstance().updateExportLogOrderInQueue();

            log.info("--export doExecute");
            //导出逻辑
            doExecute();

            // The second cancel check after doExecute lets a cancel that arrived during the final
            // upload still end as a cancellation.
            log.info("--export doExecute end");
            //判断是否取消
            ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
        } catch (KDEpmExportCancelException exportCancelException) {
            // A cancel writes the cancelled status without a message and returns; afterExecute
            // still runs in finally and changes the status again only if it has collected error
            // messages.
            log.info("--export exportCancelException");
            log.error(exportCancelException);
            // The status is keyed by the export log id taken straight from the request, the same
            // value the constructor placed in the page cache.
            ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex(), null);
            return;
        } catch (KDEpmExportTimeoutException timeoutException) {
            // A timeout is stored as a failed export with a localized message telling the user to
            // export fewer reports.
            log.info("--export timeoutException");
            log.error(timeoutException);
            errorMessage = ResManager.loadKDString("导出超时，未能全部导出，请减少报表数量后重试。", "POIExportCommand_007", "epm-eb-formplugin");
            ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), errorMessage);
            return;
        } finally {
            //处理剩余导出异常
            afterExecute();
        }
    }

    /**
     * 校验导出的模板是否已预览
     *
     * @param templateIdSet
     */
    private void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
        // Keeps only fixed templates in the check: dynamic templates (templatetype "1") are
        // removed from the passed set itself, so the caller's set changes too.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return;
        }
        // One query finds which of the given ids are dynamic templates, so they are not required
        // to have an eb_exportinfo record.
        QFilter dynamicTemplateFilter = new QFilter("id", QCP.in, templateIdSet);
        //动态模板单独标识
        dynamicTemplateFilter.and("templatetype", QCP.equals, "1");
        DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity", "id", dynamicTemplateFilter.toArray());
        Set<Long> dynamicTemplateIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicTemplateQuery) {
            dynamicTemplateIds.add(dynamicObject.getLong("id"));
        }
        // After this line the set holds only templates that need an eb_exportinfo record before
        // they can be exported.
        templateIdSet.removeIf(dynamicTemplateIds::contains);
        if (CollectionUtils.isNotEmpty(templateIdSet)){
            QFilter qFilter = new QFilter("template", QCP.in, templateIdSet);
            // eb_exportinfo records are loaded by template; when none of the remaining templates
            // has a record, the generic message without template numbers is thrown.
            Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache("eb_exportinfo", "template", qFilter.toArray());
            if (hasPreViewTemplateInfoMap.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin"));
            }

            Map<Long, DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
            Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);

            // Missing templates are looked for only when the record count differs from the
            // template count; when the counts match, hasNotPreViewTemplateIds stays empty.
            if (hasPreViewTemplateInfoMap.size() != templateIdSet.size()) {
                for (Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()) {
                    DynamicObject value = entry.getValue();
                    hasPreViewTemplateMap.put(value.getLong("template.id"), value);
                }
                for (Long templateId : templateIdSet) {
                    DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
                    if (dynamicObject == null) {
                        hasNotPreViewTemplateIds.add(templateId);
                    }
                }
            }
            // The numbers of the templates without a record are read from eb_templateentity so the
            // message can name them.
            Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);

            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{new QFilter("id", QCP.in, hasNotPreViewTemplateIds) });
            for (DynamicObject dynamicObject : query) {
                hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
            }
            // The missing template numbers are logged as JSON before any exception is thrown.
            log.info("exportCommand:hasNotPreViewTemplateNumbers" + SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));
            //不超过10个时列出模板编码
            if (hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0) {
                // From 1 to 10 missing templates are named in the message, joined by ";". For
                // example, two missing templates with numbers T01 and T02 give a message naming
                // "T01;T02", while 11 or more give the generic message below.
                throw new KDBizException(ResManager.loadResFormat("请前往预算体系-预算模板列表，对模板“%1”进行预览、发布或模板升级后再导出。", "POIFixReportProcess_02", "epm-eb-formplugin"
                        , String.join(";",hasNotPreViewTemplateNumbers)));
            }
            if (hasNotPreViewTemplateNumbers.size() > 10) {
                throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Reads the export log id that the constructor placed in the view's page cache.
     */
    private String getExportfileId() {
        return this.formView.getPageCache().get(EXPORTFILE_ID);
    }

    /**
     * Makes sheet names unique and no longer than 31 characters, the Excel limit, writes them back
     * into the requests and returns the template ids of the renamed requests. Requests with a
     * blank sheet name are skipped entirely: their template id is not collected and index does not
     * advance.
     */
    private Set<Long> checkSheetName() {
        //sheetNmae 唯一化处理
        List<String> sheetNames = new ArrayList<>(16);
        // index counts the non-blank requests handled so far; it is the suffix added to a
        // duplicate name.
        int index = 0;
        Set<Long> templateIdSet = new HashSet<>(16);
        for (ReportExportDataRequest exportDataRequest : this.reportExportTaskRequest.getExportDataRequests()) {
            String sheetName = exportDataRequest.getSheetName();
            // A blank name is left as it is, so that request keeps no sheet name and is not part
            // of the preview check.
            if (StringUtils.isBlank(sheetName)) {
                continue;
            }
            String newSheetName;
            //重名处理
            if (sheetNames.contains(sheetName)) {
                // A duplicate gets the current index appended; when that would exceed 31
                // characters, the name is first cut to 31 minus the number of index digits. For
                // example, a 35-character duplicate at index 12 keeps its first 29 characters plus
                // "12", 31 in all.
                newSheetName = sheetName.length() > (31 - (index + "").length()) ? (sheetName.substring(0, (31 - (index + "").length()))) + index : sheetName + index;
            } else {
                // A first occurrence is only shortened to 31 characters when it is longer than
                // that.
                if (sheetName.length() > 31) {
                    newSheetName = sheetName.substring(0, 31);
                } else {
                    newSheetName = exportDataRequest.getSheetName();
                }
            }
            //二次重名处理
            if (sheetNames.contains(newSheetName)) {
                // Second pass for a suffixed or shortened name that still collides. For example,
                // with "Budget" (index 0), "Budget2" (index 1) and "Budget" (index 2), the third
                // name becomes "Budget2", which is taken, so it becomes "Budget22".
                newSheetName = newSheetName.length() > (31 - (index + "").length()) ? (newSheetName.substring(0, (31 - (index + "").length()))) + index : newSheetName + index;
            }
            // The request is updated in place; initReportPlugin and doExportRequest later find the
            // sheet by this name.
            exportDataRequest.setSheetName(newSheetName);
            sheetNames.add(newSheetName);
            templateIdSet.add(exportDataRequest.getTemplateId());
            index++;
        }
        return templateIdSet;
    }

    /**
     * 缓存当前导出请求的上下文参数
     *
     * @param request
     */
    private void cacheContextParam(ReportExportDataRequest request) {
        // Overwritten for every request, so these page cache keys always describe the request
        // being exported. The download methods read current_rpt_type to choose the form under
        // which the temporary file is registered.
        this.pageCache.put("current_org", request.getEntityId() + "");
        this.pageCache.put("current_rpt", request.getTemplateId() + "");
        this.pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        this.pageCache.put("current_processid", request.getReportProcessId() + "");
        this.pageCache.put("current_report_id", request.getProcessId() + "");
    }

    /**
     * Builds a fixed or dynamic report plugin for one request. The plugin is bound to the headless
     * view and configured with process ids, the template model, default dimension members and the
     * current organization; filters are then applied, and afterCreateNewData runs last so it sees
     * the whole setup.
     */
    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,
                                                  POISpreadContainer spreadContainer, boolean isRefreshData) {
        // The organization is resolved in the request's entity view; when it is missing, the
        // message names both the view id and the entity id.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
        if (orgMember == null) {
            throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "", "epm-eb-formplugin",
                    request.getEntityViewId(), request.getEntityId()));
        }
        //fixed process
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
        //指定导出sheet
        if(spreadContainer != null){
            // The container is told which sheet to write before the plugin is created; the second
            // plugin in doExportRequest passes a fresh container for the same purpose.
            spreadContainer.setCurrentSheet(request.getSheetName());
        }
        // Both plugin types receive the export log id, the container, the refresh flag and
        // maxExportSize; the fixed type also gets the whole request, the dynamic type only the
        // sheet name.
        Long exportLogId = this.reportExportTaskRequest.getExportLogId();
        // The plugin type follows the template type: the EBFIX number gives POIFixReportProcess,
        // anything else gives POIDynamicReportProcess.
        AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(exportLogId, spreadContainer, isRefreshData, request, this.maxExportSize) : new POIDynamicReportProcess(exportLogId, spreadContainer, request.getSheetName(), isRefreshData, this.maxExportSize);
        // The view is set before initialize, and the process ids, process type and template model
        // are set after it.
        abstractReportPlugin.setView(this.formView);
        abstractReportPlugin.initialize();
        abstractReportPlugin.setProcessId(request.getProcessId());
        abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
        abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
        abstractReportPlugin.setTemplateModel(templateModel);
        // 设置动态页面维度，生成报表数据使用
        templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);
        // The template model now carries the request's default page members. The request's entity
        // view is put into its dimension view map so that the default members, including the
        // organization, are looked up in that view.
        Map<String, Long> dimensionView = templateModel.getDimensionView();
        // The view of the Entity dimension is taken from the request, not from the template.
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(), modelCacheHelper, dimensionView));
        abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");
        ((POISpreadContainer) abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
        // The serialized template base info and the request's period are put in the page cache
        // before afterCreateNewData runs.
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        this.getPageCache().put("CURRENT_PERIOD", request.getPeriodId() + "");
        //设置默认取数公式条件
        if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA
                || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())) {
            // Filters apply only to data export, or to template export with data. Filters given in
            // the request win; otherwise a default filter is built for the organization.
            if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
                abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
            } else {
                //默认过滤条件
                Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(null, modelCacheHelper, orgMember.getNumber(), templateModel, this.getPageCache(), request.getProcessId(), request.getEntityViewId());
                // A non-empty default filter is also written back into the request, so
                // handleFilterHidden below and the filter test in doExportRequest see it.
                if (MapUtils.isNotEmpty(filterMember)) {
                    List<Map<String, List<MemberCondition>>> list = new ArrayList<>(16);
                    list.add(filterMember);
                    abstractReportPlugin.setFilterMemberMap(list);
                    //重置下导出request里面的值
                    request.setFilterMemberList(list);
                }
            }
        }
        // Called only after every setter above has run, so the plugin builds with the full
        // configuration.
        abstractReportPlugin.afterCreateNewData(null);
        //解析过滤表达式语句，进行行列隐藏处理
        if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA
                || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())) {
            // Rows and columns are hidden by the same filter list, under the same export type
            // condition as above.
            abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
        }
        return abstractReportPlugin;
    }

    /**
     * 模型下缓存一个建模对象，用于导出的时候使用缓存
     *
     * @return
     */
    private IModelCacheHelper getModelCacheHelper(Long modelId) {
        // An empty model id returns whatever helper is already cached, which can be null. The
        // first non-empty id creates the helper, and every later call returns that same helper
        // whatever model id it gets.
        if (IDUtils.isEmptyLong(modelId))
            return modelCacheHelper;
        // Loaded once per task and reused for all requests and all organizations.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doExecute() {
        // Logs the request trace id of this run next to the stored reqTraceId.
        log.info("exportCommand:traceId:" + RequestContext.get().getTraceId() + " reqTraceId:" + reqTraceId);
        // A missing request or an empty request list ends with the localized "no report to export"
        // error.
        if (this.reportExportTaskRequest == null
                || CollectionUtils.isEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
            if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
            throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        // The first request decides the export type of the whole task; by-organization export then
        // rebuilds the request list itself.
        ReportExportDataRequest request = this.reportExportTaskRequest.getExportDataRequests().get(0);

        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        // Export by organization produces one file per organization and delivers them as a zip
        // through exportByOrg.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            exportByOrg(request);
        } else {
            //更新sheetName 重名处理 预处理导出模型 check
            Set<Long> templateIdSet = checkSheetName();
            // Sheet names are fixed and templates are checked for a preview record before any
            // workbook is built, so a template without a preview stops the export early.
            checkExportTemplateIsPreview(templateIdSet);

            // The file name comes from the first request and names the single downloaded workbook
            // or the zip.
            String fileName = request.getFileName();
            //参考spread manager组装导出数据，直接生成spread数据到excel格式
            List<Workbook> workbookList = writeToWorkbookV1(POIExportCallerEnum.REPORT);
            // writeToWorkbookV1 returns at most one workbook; an empty list, for example when
            // every request was skipped, ends without a download.
            if (CollectionUtils.isEmpty(workbookList)) return;
            if (CollectionUtils.isEmpty(workbookList)) {
                if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
                    ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
                throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
            }
            // A single workbook is written and downloaded directly; the zip path handles a list of
            // more than one workbook.
            if (workbookList.size() == 1) {
                //单个文件直接下载
                downloadWorkBook(workbookList.get(0), fileName);
            } else {
                zipDownloadWorkBook(workbookList, fileName);
            }
            //释放workbook引用
            workbookList.clear();
            // A cancel that arrived during the upload is raised here, so execute records it as a
            // cancellation.
            ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
        }
    }



    /**
     * 初始化导出的数据集
     *
     * @param reportPreparationListHelper
     * @param request
     * @param exportOrg
     * @param allPageDimMemberMap
     * @param defaultDimensionNumberIdMap
     * @return
     */
    private boolean initReportExportDataRequestByOrg(ReportPreparationListHelper reportPreparationListHelper
            , ReportExportDataRequest request, Member exportOrg
            , Map<Long, Map<String, String>> allPageDimMemberMap
            , Map<String, Long> defaultDimensionNumberIdMap, Set<Long> exportByOrgTemplateIdSet) {
        // The model id and entity view come from the original request; the organization is the one
        // passed in, not the request's own.
        Long modelId = request.getModelId();
        Long entityViewId = request.getEntityViewId();
        // Report processes of this organization for the given period, data type, version and
        // scheme, limited to the chosen templates; none found returns false, and the caller skips
        // the organization.
        List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper.getCurrentEntityAllReportProcess(modelId
                , request.getPeriodId(), request.getDataTypeId(), request.getVersionId(), getModelCacheHelper(modelId), entityViewId, request.getSchemeId(), exportOrg.getId(), exportByOrgTemplateIdSet);
        // No report process means nothing to export for this organization.
        if (CollectionUtils.isEmpty(currentEntityAllReportProcess)) return false;

        //按模板排序
        ReportSchemeTemplateSortService.getInstance().sortTemplateForExport(currentEntityAllReportProcess, exportByOrgTemplateIdSet, request.getReportProcessId());

        // The task's shared request list is emptied and refilled for this organization.
        // writeToWorkbookV1 and getRatio read it afterwards, and the copied export type keeps
        // getRatio on the by-organization formula.
        this.reportExportTaskRequest.getExportDataRequests().clear();
        for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
            // Cancel is checked before each report process, so a cancel stops the build of the
            // request list.
            ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
            Long templateId = entityAllReportProcess.getTemplateId();
            Map<String, String> dimMemberNumberMap;
            try {
                // Page-dimension member numbers for this process; allPageDimMemberMap is passed in
                // from exportByOrg and is the same map for every organization.
                dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(formView, allPageDimMemberMap,
                        defaultDimensionNumberIdMap, modelId, request.getPeriodId(), request.getProcessType(), request.getReportProcessId(), entityAllReportProcess.getId(),
                        templateId, exportOrg.getId(), exportOrg.getNumber(), entityViewId, null);
            } catch (KDBizException e) {
                // A KDBizException skips only this report; its template name and number are
                // grouped under the exception message in errorInfoMap, which afterExecute reports.
                log.error(e);
                DynamicObject dynamicObject = templateInfoMap.get(templateId);
                if (dynamicObject != null){
                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    // Templates that fail with the same message share one set. For example, two
                    // templates failing with the same text become two entries "name【number】" under
                    // that one key.
                    Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                    strings.add(name + "【" + number + "】");
                } else {
                    log.error("dynamicObject is null.templateId=" + templateId);
                }
                continue;
            }
            // One request per report process, copying the listed fields from the original request
            // and pointing at this organization and template.
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest();
            reportExportDataRequest.setModelId(modelId);
            reportExportDataRequest.setProcessType(request.getProcessType());
            reportExportDataRequest.setProcessId(entityAllReportProcess.getId());
            reportExportDataRequest.setReportProcessId(request.getReportProcessId());
            reportExportDataRequest.setDefaultDimMemberMap(dimMemberNumberMap);
            reportExportDataRequest.setExportTypeEnum(request.getExportTypeEnum());
            reportExportDataRequest.setExportData(request.isExportData());
            reportExportDataRequest.setEntityViewId(request.getEntityViewId());
            reportExportDataRequest.setEntityId(exportOrg.getId());
            reportExportDataRequest.setTemplateId(templateId);
            // The sheet name is the template name, or the template id as text when the template
            // was not loaded into templateInfoMap; checkSheetName later makes it unique.
            reportExportDataRequest.setSheetName(templateInfoMap.get(templateId) == null? templateId + "" : templateInfoMap.get(templateId).getString("name"));
            //模板设计-指定sheet名称参数统一用ReportExportDataRequest里面的参数getSheetName来传递
            this.reportExportTaskRequest.getExportDataRequests().add(reportExportDataRequest);
        }

        //校验修改下sheetName
        Set<Long> templateIdSet = checkSheetName();
        //检查模板是否预览
        checkExportTemplateIsPreview(templateIdSet);

        // Returns true even when every process was skipped; writeToWorkbookV1 then gets an empty
        // list, returns no workbook, and the caller moves to the next organization.
        return true;
    }

    /**
     * Exports every organization in the chosen range that also appears in the scheme's entity
     * tree. Each organization gets its own request list, workbook and uploaded file, and the file
     * URLs are compressed into one zip at the end.
     */
    private void exportByOrg(ReportExportDataRequest request) {
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) return;
        Long modelId = request.getModelId();
        Long entityViewId = request.getEntityViewId();
        Long entityId = request.getEntityId();
        RangeEnum exportByOrgRange = request.getExportByOrgRange();
        // The starting organization must exist in the request's entity view.
        Member exportOrg = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (exportOrg == null) throw new KDBizException(ResManager.loadKDString("导出的组织不存在。", "POIExportCommand_004", "epm-eb-formplugin"));

        log.info("exportByOrg entity:{} range:{}-{}", exportOrg.getNumber(), exportByOrgRange.getNumber(), exportByOrgRange.getIndex());

        // Passed to every initReportExportDataRequestByOrg call, so it is the same map for all
        // organizations of this export.
        Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);

        // Data type, version and budget period of the request are the default dimension members
        // for every organization.
        Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
        defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriodId());

        //按导出范围取组织成员
        List<Member> exportOrgRange = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());
        // No organization in the range is one of the cases that remove the job cache entry and
        // raise the "no report to export" error; the entity tree check and the template check
        // below work the same way.
        if (CollectionUtils.isEmpty(exportOrgRange)) {
            if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
            throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // Only organizations in this entity tree set are exported; the members of the range are
        // filtered against it below.
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, request.getSchemeId(), request.getDataSetId(), entityViewId);
        if (CollectionUtils.isEmpty(entityTreeIdSet)) {
            if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
            throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }
        // The template set chosen for this export must not be empty.
        Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
        if (CollectionUtils.isEmpty(exportByOrgTemplateIdSet)) {
            if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())){
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }
        // Loaded once and kept in templateInfoMap for sheet names and error texts in
        // initReportExportDataRequestByOrg.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{new QFilter("id", QCP.in, exportByOrgTemplateIdSet)});
        for (DynamicObject dynamicObject : query) {
            templateInfoMap.put(dynamicObject.getLong("id"), dynamicObject);
        }

        // Keeps the range order while dropping members outside the entity tree.
        List<Member> exportEntityList = exportOrgRange.stream().filter(t -> entityTreeIdSet.contains(t.getId())).collect(Collectors.toList());

        int totalEntitySize = exportEntityList.size();
        // The organization limit is checked after filtering, so members outside the entity tree do
        // not count.
        if (totalEntitySize > this.maxExportEntity) {
            throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出组织数。", "POIExportCommand_010", "epm-eb-formplugin", this.maxExportEntity));
        }
        // For example, 4 organizations give 0.25. With no organization left the ratio is infinite,
        // the loop does nothing, and the no-file branch at the end raises the error.
        this.ratio = 1.0d / totalEntitySize;
        List<String> fileUrls = new ArrayList<>(exportEntityList.size());

        try {
            // A LinkedHashMap keeps error messages in the order they were first seen; only this
            // path creates the map, so afterExecute skips it for the other export types.
            this.errorInfoMap = new LinkedHashMap<>(16);
            for (Member member : exportEntityList) {
                ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());

                // Replaces the task's request list with this organization's reports; false means
                // it has none and the organization is skipped.
                boolean hasCanExportRequest = initReportExportDataRequestByOrg(reportPreparationListHelper,
                        request, member, allPageDimMemberMap, defaultDimensionNumberIdMap, exportByOrgTemplateIdSet);
                if (!hasCanExportRequest)
                    continue;
                Stopwatch stopwatch = Stopwatch.createStarted();


                // Each organization's reports become one workbook, built from the request list
                // just rebuilt.
                List<Workbook> workbooks = writeToWorkbookV1(POIExportCallerEnum.REPORT);
                log.info("---exportByOrg export entity:{} workbooks size:{} cost:{}s", member.getNumber(), workbooks.size(), stopwatch.elapsed(TimeUnit.SECONDS));

                if (CollectionUtils.isEmpty(workbooks))
                    continue;

                stopwatch.reset();
                // Each workbook is uploaded under "number_name" of the organization;
                // uploadTempFileCache closes and disposes it, and blank URLs are not kept.
                for (Workbook workbook : workbooks) {
                    String url = uploadTempFileCache(workbook, member.getNumber() + "_" + member.getName());
                    if (StringUtils.isNotBlank(url)) fileUrls.add(url);
                }
                log.info("---exportByOrg uploadTempFileCache entity:{} cost:{}s", member.getNumber(), stopwatch.elapsed(TimeUnit.SECONDS));

                // The progress reached so far becomes the base for the next organization. For
                // example, after one of four organizations the base is 0.25, and halfway through
                // the second organization getRatio reports 0.25 + 0.5 × 0.25 = 0.375, shown as
                // about 38%.
                preExportProgress = currentExportProgress;
                currentExportProgress = 0d;
                try {
                    Thread.sleep(0L);
                } catch (InterruptedException ignore) {
                }
            }
        } catch (KDEpmExportCancelException | KDEpmExportTimeoutException e) {
            // A cancel or timeout only stops the loop; files uploaded so far are still compressed
            // and offered for download below.
            log.error(e);
        }

        // All uploaded files go into one zip named after the first request's file name; no file at
        // all ends with the "no report to export" error.
        if (CollectionUtils.isNotEmpty(fileUrls)) {
            downloadWorkBook(fileUrls, request.getFileName());
            ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
        } else {
            if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
            //一个可导出的都没有
            throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }
    }

    /**
     * 导出过程中复用的模型缓存及期间、数据类型、版本
     */
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * Period, data type and version are read from the report process of the first request that
     * needs them and then stamped onto every later request, across organizations too.
     */
    private Long periodId = 0L;
    private Long dataTypeId = 0L;
    private Long versionId = 0L;

    /**
     * True gives the SXSSF workbooks a window of 100 rows in memory, false a window of 100000
     * rows; the flag is also passed to every merge call.
     */
    private boolean needFlush = true;

    /**
     * spread 组装成excel对象
     */
    public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
        // The returned list holds at most one workbook: every produced sheet is merged into the
        // single target workbook.
        List<Workbook> workbookList = new ArrayList<>(16);

        if (this.reportExportTaskRequest == null || CollectionUtils.isEmpty(this.reportExportTaskRequest.getExportDataRequests()))
            return workbookList;

        // Sets the spread license key before any spread data is built for the export.
        SpreadUtils.SetLicenseKey(true);

        // The first request's model id, file name and export type apply to the whole batch.
        ReportExportDataRequest reportExportDataRequest = this.reportExportTaskRequest.getExportDataRequests().get(0);
        Long modelId = reportExportDataRequest.getModelId();
        String fileName = reportExportDataRequest.getFileName();
        ReportExportTypeEnum exportTypeEnum = reportExportDataRequest.getExportTypeEnum();
        log.info("exportCommand:modelId:" + modelId);


        // Created from the first request's container and reused for every later request, so
        // template export keeps its other-sheet workbook across requests.
        ExportTemplateHelper exportTemplateHelper = null;

        int requestIndex = 0;

        SXSSFWorkbook workbook = null;

        String workbookType = "";

        int totalSize = this.reportExportTaskRequest.getExportDataRequests().size();
        // The sheet limit is checked before any work; for example, 300 requests against the
        // default 255 fail at once.
        if (totalSize > this.maxExportSheet) {
            throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出报表数。", "POIExportCommand_009", "epm-eb-formplugin", this.maxExportSheet));
        }
        try {

            for (ReportExportDataRequest request : this.reportExportTaskRequest.getExportDataRequests()) {

                // The ids are queried only while one of them is still empty, using the report
                // process of the current request.
                if (IDUtils.isEmptyLong(this.periodId) || (IDUtils.isEmptyLong(this.dataTypeId) | IDUtils.isEmptyLong(this.versionId))) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period, datatype, version", new QFilter[]{new QFilter("id", QCP.equals, request.getProcessId())});
                    if (dynamicObject != null) {
                        this.periodId = dynamicObject.getLong("period");
                        this.dataTypeId = dynamicObject.getLong("datatype");
                        this.versionId = dynamicObject.getLong("version");
                    }
                }
                // Every request gets the cached ids, whatever process it belongs to.
                request.setPeriodId(this.periodId);
                request.setDataTypeId(this.dataTypeId);
                request.setVersionId(this.versionId);

                // Cancel is checked before each sheet is built.
                ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
                //一个spreadContainer解析生成一个sheet
                POISpreadContainer spreadContainer = new POISpreadContainer(this.reportExportTaskRequest.getExportLogId(), fileName, false);

                // Only the first container is handed to ExportTemplateHelper.
                if(exportTemplateHelper == null){
                    exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
                }

                // A null result means the report exceeded the cell limit or produced no sheet; it
                // is skipped without adding to the success count or the progress.
                DoExportRequestReturn requestReturn = doExportRequest(request, getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);

                // Skipped requests leave the target workbook unchanged.
                if(requestReturn == null){
                    continue;
                }

                Workbook requestWorkbook = requestReturn.getWorkbook();
                workbookType = requestReturn.getRequestType();
                int totalCellSize = requestReturn.getTotalCellSize();

                // The first produced sheet decides what the target workbook is.
                boolean needMerge = true;
                // With more than one request and a first sheet over 100000 cells, an empty
                // streaming workbook is the target and the first sheet is merged like every other;
                // otherwise the first sheet's own XSSFWorkbook is wrapped and needs no merge.
                if (workbook == null) {
                    //只处理sxss文档
                    if (totalCellSize > 100000 && totalSize != 1) {
                        // SXSSFWorkbook arguments are the template workbook, the row window,
                        // compressed temporary files and a shared strings table.
                        workbook = new SXSSFWorkbook(null, needFlush ? 100 : 100000, true, true);
                    } else {
                        // Wrapping keeps the first sheet as it is; the cast requires the plugin to
                        // have produced an XSSFWorkbook.
                        workbook = new SXSSFWorkbook((XSSFWorkbook) requestWorkbook, needFlush ? 100 : 100000, true, true);
                        needMerge = false;
                    }
                }

                if (needMerge) {
                    // Offsets default to 0 and are passed to mergeWorkBook together with the sheet
                    // type.
                    int colOffset = 0;
                    int rowOffset = 0;
                    // Data export with page dimensions, and export by organization, both use a row
                    // offset of 2, the two header rows written by includePageDim; template export
                    // takes its row offset from the template and a column offset of 1.
                    if ((ReportExportTypeEnum.EXPORT_DATA == request.getExportTypeEnum() && request.getIncludePageDim()) || ReportExportTypeEnum.EXPORT_BY_ORG == request.getExportTypeEnum()) {
                        //other sheet
                        rowOffset = 2;
                    } else if(ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()){
                        // The template model is rebuilt from the template record just to compute
                        // the row offset.
                        ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(request.getTemplateId()), this.getPageCache(), request.getEntityViewId());
                        rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel);
                        colOffset = 1;
                    }
                    // The sheet is merged under the export log id, so the merge can be tied to
                    // this export.
                    POISheetMergeHelper.mergeWorkBook(needFlush, workbook, requestWorkbook, workbookType, this.reportExportTaskRequest.getExportLogId(), colOffset, rowOffset);
                }
                //更新导出进度
                this.successCounter.incrementAndGet();
                // successCounter counts merged or wrapped sheets over the whole task; afterExecute
                // uses it to choose between failed and partly finished.
                requestIndex++;
                // Progress for the non-organization case: 3 of 4 sheets gives "75%".
                this.updateExportFileProgress(getExportfileId(), getRatio(requestIndex, totalSize));
                //置空当前spread
                spreadContainer.setWorkbook(null);
                // References to the merged sheet are dropped from the container and the result
                // holder once it is in the target.
                requestReturn.setWorkbook(null);
                try {
                    Thread.sleep(0L);
                } catch (InterruptedException ignore) {
                }
            }
        } catch (KDEpmExportCancelException | KDEpmExportTimeoutException exportCancelException){
            // A cancel or timeout returns the list, but finally still adds the target workbook to
            // that same list before the return completes, so the caller gets the sheets merged so
            // far.
            log.info("---export writeToWorkbookV1 exportCancelException");
            log.error(exportCancelException);
            return workbookList;
        } finally {
            //合并模板导出中的其他sheet页
            if(totalSize > 1 && exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE && exportTemplateHelper != null){
                // For template export with more than one request, the helper's other-sheet
                // workbook is merged last, without an export log id and with zero offsets.
                POISheetMergeHelper.mergeWorkBook(needFlush, workbook, exportTemplateHelper.getOtherSheetWorkBook(), workbookType, null, 0, 0);
            }
            // The target is added only when at least one sheet was produced.
            if (workbook != null)
                workbookList.add(workbook);
        }

        return workbookList;
    }

    /**
     * Result of one request: the workbook holding its sheet, the sheet type "dynamic" or "fix"
     * used by the merge, and the sum of rows × columns of the plugin's sheets, which
     * writeToWorkbookV1 compares with 100000.
     */
    static class DoExportRequestReturn {
        private Workbook workbook;
        private String requestType;
        private int totalCellSize;


        public Workbook getWorkbook() {
            return workbook;
        }

        public void setWorkbook(Workbook workbook) {
            this.workbook = workbook;
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }

        public int getTotalCellSize() {
            return totalCellSize;
        }

        public void setTotalCellSize(int totalCellSize) {
            this.totalCellSize = totalCellSize;
        }
    }

    /**
     * Builds one request's sheet. It caches the context, builds the template model, creates the
     * report plugin, then applies data-export options or template-export handling, optional
     * float-row recording and value formatting. Finally it names the sheet, drops protection,
     * counts the cells and clears the plugin's spread data. It returns null when the report
     * exceeds the cell limit or no sheet was made.
     */
    private DoExportRequestReturn doExportRequest(ReportExportDataRequest request, IModelCacheHelper modelCacheHelper,
                                                   ExportTemplateHelper exportTemplateHelper, POISpreadContainer spreadContainer, POIExportCallerEnum caller){
        log.info("---begin export doExportRequest");
        // The holder is filled only after the sheet has been produced; the early returns give null
        // instead.
        DoExportRequestReturn result = new DoExportRequestReturn();
        // Set only for template export; the cell clean-up at the end also clears its sheets when
        // it is not null.
        IEbSpreadManager noRefreshDataSpreadManager = null;
        //缓存上下文参数
        cacheContextParam(request);
        // The model id is also read by the formatting check near the end.
        long modelId = request.getModelId();
        //转换为新的对象逻辑ITemplateModel
        ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(request.getTemplateId()), this.getPageCache(), request.getEntityViewId());
        // The model id is set on the template model built for this request.
        templateModel.setModelId(modelId);
        ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
        // A data unit in the request replaces the template's own.
        if (request.getDataUnit() != null) {
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

        // Data is loaded for data export and export by organization, and for template export only
        // when isExportData is set.
        boolean isRefreshData = (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) || request.isExportData();

        //写sheet前重置容器状态
        spreadContainer.setHasRebuild(false);
        // Per-sheet caches of the container are reset before the plugin writes into it.
        spreadContainer.setNewCellStyleMap(new HashMap<>(16));
        spreadContainer.setEnumRowMap(new HashMap<>(16));
        spreadContainer.setEnumColMap(new HashMap<>(16));
        spreadContainer.setCurrentCellEnumItems(new ArrayList<>(16));

        AbstractReportPlugin abstractReportPlugin;
        try {
            log.info("export initReportPlugin begin.");
            // Cleared so a row move count left by an earlier request is not read; the value read
            // below comes only from this request's plugin setup.
            this.getPageCache().remove("TEMPLATE_MOVE_ROW_COUNT");
            abstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
        } catch (KDEpmExportMaxException e) {
            // Only the exceeded cell limit is caught here; the template and organization are added
            // to moreThanMaxExportSizeTemplateInfos for afterExecute, and the request is skipped.
            log.error(e);
            log.error("report {} more than max export size.", request.getReportProcessId());
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
            String reportInfo = getTemplateTip() + templateModel.getTemplateBaseInfo().getNumber() + " " + templateModel.getTemplateBaseInfo().getName();
            if (member != null) {
                reportInfo += "，" + getOrgTip() + member.getNumber() + " " + member.getName() + " ";
            }
            // The set drops duplicate texts, so the same report over the limit twice is listed
            // once.
            moreThanMaxExportSizeTemplateInfos.add(reportInfo);
            return null;
        }

        Workbook workbook = spreadContainer.getWorkbook();
        // Without a workbook or sheet nothing can be merged, so the request is skipped.
        if (workbook == null || spreadContainer.getSheet() == null)
            return null;

        // Found by the unique name checkSheetName assigned.
        Sheet sheet = workbook.getSheet(request.getSheetName());
        // Data exports apply the display options: empty rows and columns for dynamic reports,
        // member display mode, splitting of merged cells, and the page-dimension header rows.
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            if (abstractReportPlugin instanceof POIDynamicReportProcess) {
                setIsShowEmptyRowAndCol(abstractReportPlugin, spreadContainer, request);
            }
            setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);

            // includePageDim and divideCell are Boolean objects read straight from the request.
            Boolean includePageDim = request.getIncludePageDim();
            Boolean divideCell = request.getDivideCell();
            //是否是拆分单元格、重复值
            if (divideCell) {
                // Splitting copies each merged region's value into its cells before any header
                // rows are added.
                divideCell(workbook, request.getSheetName(), request.isRemoveRange());
            }
            //是否勾选包含动态页面维度
            if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
                // Export by organization always writes the page-dimension header rows, whatever
                // includePageDim says.
                includePageDim(workbook, request.getSheetName(), templateModel, templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper, abstractReportPlugin, exportTemplateHelper);
            }
        } else {
            // Filters count as included with two or more filter maps, or with one map that has
            // more than one key, one of them "templateFilter". For example, [{templateFilter,
            // Account}] gives true, while [{Account}] gives false.
            boolean isIncludeFilter = false;
            if (CollectionUtils.isNotEmpty(request.getFilterMemberList())){
                List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
                if (filterMemberList.size() >= 2){
                    isIncludeFilter = true;
                } else if (filterMemberList.size() == 1){
                    Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
                    if (stringListMap.size() > 1 && stringListMap.containsKey("templateFilter")){
                        isIncludeFilter = true;
                    }
                }
            }
            //动态区域会有变化的偏移量
            String moveCountStr = this.getPageCache().get("TEMPLATE_MOVE_ROW_COUNT");

            // Row shift caused by dynamic areas, written to the page cache during plugin setup;
            // blank means 0.
            int rowMoveCount = StringUtils.isBlank(moveCountStr) ? 0 : Integer.parseInt(moveCountStr);
            // With export data, a second plugin that loads no data supplies the template layout
            // next to the data plugin.
            AbstractReportPlugin noRefreshDataAbstractReportPlugin = null;
            //提供是否刷新数据方法选择
            if (request.isExportData()){
                // The second plugin writes into a new, unnamed container, so it does not touch the
                // sheet being exported.
                noRefreshDataAbstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, new POISpreadContainer(), false);
                if (abstractReportPlugin instanceof POIDynamicReportProcess && isIncludeFilter) {
                    setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
                }
                // With data export, both managers are shifted: the data plugin's here and the
                // layout manager below.
                noRefreshDataSpreadManager = noRefreshDataAbstractReportPlugin.getSpreadManager();
                //重置区域偏移量
                resetManagerAreaRange(abstractReportPlugin.getSpreadManager(), rowMoveCount);
            }else {
                // Without data, the only plugin already loaded no data, so its manager serves as
                // the layout manager and is shifted once below.
                noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
            }

            // Each shift moves the ranges in place, so a manager must be shifted only once per
            // request.
            resetManagerAreaRange(noRefreshDataSpreadManager, rowMoveCount);

            // With a single request, this workbook itself is the helper's other-sheet workbook.
            if(this.reportExportTaskRequest.getExportDataRequests().size() == 1){
                exportTemplateHelper.setOtherSheetWorkBook(workbook);
            }
            //处理模版类导出
            exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager, abstractReportPlugin, noRefreshDataAbstractReportPlugin, modelCacheHelper, request, rowMoveCount, isIncludeFilter);
        }

        // Float-area rows are recorded only for the RPA caller.
        if (caller == POIExportCallerEnum.RPA) {
            //记录浮动区域行号
            buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
        }

        //单元格格式转换
        if(CommonUtils.exportFormatValue(modelId) && exportTypeEnum != ReportExportTypeEnum.EXPORT_TEMPLATE) {
            // Formatting converts displayed values back to raw numbers, only when the model
            // enables it and never for template export.
            formatCellValue(sheet);
        }
        // The first sheet takes the request's sheet name, which the merge and the zip entry name
        // rely on.
        workbook.setSheetName(0, request.getSheetName());
        Sheet sheetAt = workbook.getSheetAt(0);
        // protectSheet(null) removes POI sheet protection, so the exported sheet can be edited.
        if (sheetAt.getProtect()) {
            sheetAt.protectSheet(null);
        }
        result.setWorkbook(workbook);
        // Summed per sheet as rows × columns; for example, sheets of 200×60 and 100×10 give 13000.
        int totalCellSize = 0;
        log.info("---begin export doExportRequest gc");
        String workbookType;
        //主动回收
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            // For dynamic reports, workbook references are dropped and every sheet table of the
            // spread book is cleared after its size is counted.
            workbookType = "dynamic";
            POIDynamicReportProcess poiDynamicReportProcess = ((POIDynamicReportProcess) abstractReportPlugin);
            poiDynamicReportProcess.setWorkbook(null);
            ((POISpreadContainer) poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
            poiDynamicReportProcess.setSpreadContainer(null);
            IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
            IEBook ebook = spreadManager.getEbook();
            Iterator<ISheet> iterator = ebook.iterator();
            while (iterator.hasNext()) {
                ISheet next = iterator.next();
                // Uses the real maximum rows and columns of each spread sheet.
                totalCellSize = totalCellSize + next.getRealMaxRows() * next.getRealMaxCols();
                next.getTable().clear();
            }
            // The layout manager's tables are cleared too but not counted.
            if(noRefreshDataSpreadManager != null){
                IEBook noRefreshEbook = noRefreshDataSpreadManager.getEbook();
                Iterator<ISheet> noRefreshIterator = noRefreshEbook.iterator();
                while (noRefreshIterator.hasNext()) {
                    ISheet next = noRefreshIterator.next();
                    next.getTable().clear();
                }
            }
        } else {
            // For fixed reports, every multi-area data sheet is counted and cleared; the cast
            // assumes a FixSpreadManager.
            workbookType = "fix";
            POIFixReportProcess poiFixReportProcess = ((POIFixReportProcess) abstractReportPlugin);
            poiFixReportProcess.setWorkbook(null);
            ((POISpreadContainer) poiFixReportProcess.getspreadContainer()).setWorkbook(null);
            poiFixReportProcess.setSpreadContainer(null);
            FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
            // Each area has its own data sheet, so all areas add to totalCellSize.
            for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
                ISheet dataSheet = multiAreaManager.getData().getDataSheet();
                totalCellSize = totalCellSize + dataSheet.getRealMaxRows() * dataSheet.getRealMaxCols();
                dataSheet.getTable().clear();
                dataSheet.clear();
            }
            if(noRefreshDataSpreadManager != null){
                FixSpreadManager noRefreshFixSpreadManager = (FixSpreadManager) noRefreshDataSpreadManager;
                for (MultiAreaManager multiAreaManager : noRefreshFixSpreadManager.getMultiAreaManager()) {
                    multiAreaManager.getData().getDataSheet().getTable().clear();
                    multiAreaManager.getData().getDataSheet().clear();
                }
            }
        }
        // "dynamic" or "fix" tells mergeWorkBook how to handle this sheet.
        result.setRequestType(workbookType);
        result.setTotalCellSize(totalCellSize);
        return result;
    }

    /**
     * Shifts every area range in place: up by rowMoveCount rows and left by one column. For
     * example, rows 10 to 20 with a move of 3 become 7 to 17, and columns 2 to 5 become 1 to 4. A
     * manager without multi-area managers is left unchanged.
     */
    private void resetManagerAreaRange(IEbSpreadManager spreadManager,int rowMoveCount){
        if(spreadManager.getMultiAreaManager() != null){
            spreadManager.getMultiAreaManager().forEach(multiAreaManager -> {
                RangeModel areaRange = multiAreaManager.getAreaRange();
                // Both row bounds move by the same amount, so the area keeps its height.
                areaRange.setY_start(areaRange.getY_start() - rowMoveCount);
                areaRange.setY_end(areaRange.getY_end() - rowMoveCount);
                // The column shift is always 1, whatever the move count.
                areaRange.setX_start(areaRange.getX_start() - 1);
                areaRange.setX_end(areaRange.getX_end() - 1);
            });
        }
    }

    /**
     * 导出单元格格式转换
     * 将带小数的数值单元格按显示格式转换为录入数值  如格式为：“0.00%”、“0.#E-00”等，最终转换为录入格式：0.345656
     * @param sheet
     */
    private void formatCellValue(Sheet sheet) {
        // One DataFormatter is reused for every cell of the sheet.
        DataFormatter dataFormatter = new DataFormatter();
        for (Row r : sheet) {
            for (Cell c : r) {
                CellType cellType = c.getCellType();
                if(cellType == CellType.NUMERIC) {
                    double cellValue = c.getNumericCellValue();
                    // Only non-integer numbers are converted; whole numbers and other cell types
                    // stay unchanged.
                    if(cellValue % 1 != 0) {
                        CellStyle cellStyle = c.getCellStyle();
                        if(cellStyle != null) {
                            // The value is formatted with the cell's own format. For example,
                            // 0.345656 with "0.00%" gives "34.57%", which is parsed to 34.57 and
                            // divided by 100, giving 0.3457.
                            String formattedValue = dataFormatter.formatRawCellContents(cellValue, cellStyle.getDataFormat(), cellStyle.getDataFormatString());
                            try {
                                double v = parseNumericString(formattedValue);
                                // Any formatted text containing "%" is divided by 100 after
                                // parsing.
                                if(formattedValue.contains("%")) {
                                    v = v/100;
                                }
                                c.setCellValue(v);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                // When parsing fails, for example for a currency sign that is not
                                // stripped, the cell keeps the formatted text as a string value.
                                c.setCellValue(formattedValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips the characters %, comma, $, €, £, ° and lowercase m, then parses. For example,
     * "1,234.50%" becomes 1234.5; any other character makes parseDouble throw.
     */
    private double parseNumericString(String numericText){
        // 定义正则表达式，用于匹配非数值字符
        String cleanedValue = numericText.replaceAll("[%,$€£°m]", "");
        // 将清理后的字符串转换为数值
        return Double.parseDouble(cleanedValue);
    }

    /**
     * 记录公式在excel中所属行
     *
     * @param templateId
     * @param abstractReportPlugin
     */
    private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
        // The helper is created without a container and only reads the float-area rows from the
        // plugin's multi-area managers.
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, String> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
        // Stored under the template id, so a later request with the same template replaces the
        // earlier map.
        getFloatRowRangeMap().put(templateId, floatAreaRow);
    }

    /**
     * The first set flag wins, in this order: number, name and number, name, simple name, simple
     * name and number, long number, long name, long name and number. For example, showDimName and
     * showDimNumber together give NUMBER; no flag set leaves the display unchanged.
     */
    private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        boolean showDimName = request.isShowDimName();
        boolean showDimNumber = request.isShowDimNumber();
        boolean showDimNameNumber = request.isShowDimNameNumber();
        boolean showDimSimNameNumber = request.isShowDimSimNameNumber();
        boolean showDimLongNumber = request.isShowDimLongNumber();
        boolean showDimLongName = request.isShowDimLongName();
        boolean showDimLongNameNumber = request.isShowDimLongNameNumber();
        boolean showSimName = request.isShowSimName();


        // The plugin is given the container's workbook before rebuilding the row and column
        // dimensions.
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            ((POIDynamicReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
        } else {
            ((POIFixReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
        }
        // Each branch passes the display type index and no second argument.
        if (showDimNumber) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
        } else if (showDimNameNumber) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
        } else if (showDimName) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
        } else if (showSimName) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
        } else if (showDimSimNameNumber) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
        } else if (showDimLongNumber) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
        } else if (showDimLongName) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
        } else if (showDimLongNameNumber) {
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
        }
    }

    /**
     * Acts only on dynamic reports: hides or shows empty rows and columns, then rebuilds the
     * display as number or name and number when one of those is requested.
     * setShowDimNameAndNumberInfo runs afterwards and rebuilds again by its own order.
     */
    private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            POIDynamicReportProcess poiDynamicReportProcess = ((POIDynamicReportProcess) abstractReportPlugin);
            poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
            poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
            poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
            // Only these two display modes are applied here.
            if(request.isShowDimNumber()){
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(),null);
            }else if(request.isShowDimNameNumber()){
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(),null);
            }
        }
    }

    /**
     * Copies the value of each merged region's top-left cell into every existing cell of that
     * region, then removes all merged regions when removeRange is set. For example, A1:B2 holding
     * "X" puts "X" in A1, B1, A2 and B2.
     */
    private void divideCell(Workbook workbook, String sheetName, boolean removeRange) {
        Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
        List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
        // All region indexes are collected up front, so regions skipped below are also removed
        // when removeRange is set.
        Set<Integer> removeIndex = new HashSet<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            removeIndex.add(i);
        }
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();

            Row row;
            Cell cell;
            Row firstRegionRow = sheetAt.getRow(firstRow);
            // A missing first row or top-left cell skips the region.
            if (firstRegionRow == null) continue;
            Cell firstRegionCell = firstRegionRow.getCell(firstColumn);
            if (firstRegionCell == null) continue;
            Object value = POIHelper.getCellValue(firstRegionCell);
            // Regions whose top-left value is null or blank are skipped.
            if (value == null || StringUtils.isBlank(value.toString())) continue;
            for (int i = firstRow; i <= lastRow; i++) {
                for (int j = firstColumn; j <= lastColumn; j++) {
                    row = sheetAt.getRow(i);
                    if (row == null) continue;
                    cell = row.getCell(j);
                    if (cell == null) continue;
                    // Only cells that already exist are written; missing rows and cells are not
                    // created.
                    POIHelper.setCellValue(((XSSFSheet) sheetAt), i, j, value);
                }
            }
        }
        // Removal uses the indexes collected before the loop.
        if(removeRange)sheetAt.removeMergedRegions(removeIndex);
    }

    /**
     * Writes page-dimension names into row 0 and member names into row 1, one column per
     * page-dimension entry, using the first member of each entry. Dynamic sheets are moved down by
     * two rows first; fixed sheets get rows 0 and 1 written as they are. A dimension or member
     * that cannot be found is written as an empty string.
     */
    private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry,
                                long orgViewId, IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin,
                                ExportTemplateHelper exportTemplateHelper) {
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();

        Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);

        // Only dynamic reports make room by moving the sheet's rows down by 2.
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            //包含其他数据需要向下顺移
            int lastRowNum = sheet.getLastRowNum();
            // Rows 0 to the last row move down 2, which frees rows 0 and 1 for the header.
            exportTemplateHelper.moveDownRow(sheet, 0, lastRowNum, 2);
        }
        // Existing rows are reused and missing ones are created.
        Row dimRow = sheet.getRow(0);
        if (dimRow == null) {
            dimRow = sheet.createRow(0);
        }


        Row memberRow = sheet.getRow(1);
        if (memberRow == null) {
            memberRow = sheet.createRow(1);
        }

        //dimension member 所在行的行高
        dimRow.setHeight((short) 300);
        // Row height 300 is in twips, one twentieth of a point, so both header rows are 15 points
        // high.
        memberRow.setHeight((short) 300);

        for (int i = 0; i < pagemembentry.size(); i++) {
            IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
            IDimension dimension = pageDimensionEntry.getDimension();
            //获取pageDimensionEntry中设置的动态页面维度
            List<IDimensionMember> members = pageDimensionEntry.getMembers();

            // Only the first member of each page dimension is shown.
            IDimensionMember dimensionMember = members.get(0);

            Cell cell = dimRow.createCell(i);
            // The header shows the dimension name from the model cache.
            Dimension cacheDimension = modelCacheHelper.getDimension(dimension.getNumber());
            cell.setCellValue(cacheDimension == null ? "" : cacheDimension.getName());
            cell.setCellStyle(cellStyle);

            Cell memberCell = memberRow.createCell(i);
            memberCell.setCellStyle(cellStyle);
            Member member = modelCacheHelper.getMember(dimension.getNumber(), dimensionViews.get(dimension.getNumber()), dimensionMember.getNumber());
            // The Entity dimension is looked up in orgViewId, not in the template's dimension
            // view.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
                member = modelCacheHelper.getMember(dimension.getNumber(), orgViewId, dimensionMember.getNumber());
            }
            // The member name goes below its dimension name in the same column.
            memberCell.setCellValue(member == null ? "" : member.getName());
        }
    }

    /**
     * Writes one workbook to a temporary file, registers the file check when a process type is
     * cached, sends a download action to the view and marks the export finished with the URL. On
     * failure the export is marked failed and a KDException is thrown. In every case the streaming
     * temporary files are disposed and the workbook is closed.
     */
    public void downloadWorkBook(Workbook workbook, String fileName) {
        if (workbook == null) return;
        String url = "";
        try {
            // ImportAndExportUtil writes the workbook to a temporary file and returns its URL.
            url = ImportAndExportUtil.writeFile(workbook, fileName, 43200);
            // The process type comes from cacheContextParam: the task type registers under
            // "eb_executetask", any other type under "bgm_rptpreparation".
            String processType = formView.getPageCache().get("current_rpt_type");
            if(StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 43200);
            }
            // The download action goes through the headless view's client proxy.
            IClientViewProxy clientProxy = formView.getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception ex) {
            // The failure is logged, the export marked failed, and a KDException with the same
            // message is thrown.
            log.error(ex.getMessage(), ex);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
            throw new KDException(ex.getMessage());
        } finally {
            try {
                // dispose deletes the SXSSF temporary files before the workbook is closed.
                if (workbook instanceof SXSSFWorkbook) {
                    SXSSFWorkbook sxssfWorkbook = ((SXSSFWorkbook) workbook);
                    deleteSXSSTempFile(sxssfWorkbook);
                }
                workbook.close();
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Compresses the uploaded files into a zip named fileName.zip and offers it for download.
     * Unlike the single-workbook version, a failure is only logged and marked as failed, not
     * rethrown.
     */
    @SuppressWarnings("deprecation")
    private void downloadWorkBook(List<String> fileUrls, String fileName) {
        String url;
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Compressed from the URLs of the files uploaded by uploadTempFileCache.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(fileName + ".zip", fileUrls.toArray(new String[0]), 43200);
            log.info("---downloadWorkBook getTempFileCache compress cost:{}s url:{}", stopwatch.elapsed(TimeUnit.SECONDS), url);
            String processType = this.getPageCache().get("current_rpt_type");
            if(StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
            }
            IClientViewProxy clientProxy = formView.getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception e) {
            // The export is marked failed; no exception leaves this method.
            log.error(e.getMessage(), e);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }
    }

    /**
     * Writes the workbook and returns its URL. The workbook is disposed and closed in every case,
     * so the caller must not use it afterwards; a failure marks the export failed and throws a
     * KDException.
     */
    @SuppressWarnings("deprecation")
    public String uploadTempFileCache(Workbook workbook, String fileName) {
        try {
            return ImportAndExportUtil.writeFile(workbook, fileName, 43200);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
            throw new KDException(ex.getMessage());
        } finally {
            try {
                if (workbook instanceof SXSSFWorkbook) {
                    SXSSFWorkbook sxssfWorkbook = ((SXSSFWorkbook) workbook);
                    deleteSXSSTempFile(sxssfWorkbook);
                }
                // Closed after the URL is returned or the exception is thrown.
                workbook.close();
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    /**
     * For SXSSF workbooks, dispose deletes the temporary files that hold the flushed rows.
     */
    @SuppressWarnings("deprecation")
    private void deleteSXSSTempFile(SXSSFWorkbook workbook) {
        workbook.dispose();
    }

    /**
     * Status updates from this helper carry no error message.
     */
    private void updateExportFileStatus(String exportFileId, String url, String status) {
        ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, status, null);
    }

    private void updateExportFileProgress(String exportFileId, String progress) {
        ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
    }

    /**
     * Counts sheets merged into a target workbook over the whole task, for every organization.
     */
    private final AtomicInteger successCounter = new AtomicInteger(0);

    //按组织导出时的累计进度
    private double preExportProgress = 0.0d;
    /**
     * Progress of the current organization, saved by getRatio and taken as the base for the next
     * organization in exportByOrg.
     */
    private double currentExportProgress = 0.0d;

    /**
     * Rounds with DecimalFormat "0". Without organizations, 2 of 3 gives 66.67, shown as "67%".
     * With organizations it is done / total × ratio + preExportProgress. A zero total gives "0%",
     * and a computed "100%" is reported as "99%".
     */
    public String getRatio(Integer doneCount, Integer totalCount) {
        DecimalFormat df = new DecimalFormat("0");
        String result = "0%";
        if (totalCount != 0) {
            // The export type is read from the first entry of the current request list, which
            // export by organization rebuilds with the same type.
            if (this.reportExportTaskRequest.getExportDataRequests().get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG) {
                // The per-organization fraction is scaled by ratio and added to the progress of
                // the organizations already done.
                double percentProgress = ((float) ((double) doneCount / totalCount)) * ratio + preExportProgress;
                currentExportProgress = percentProgress;
                result = df.format(percentProgress * 100) + "%";
            } else {
                result = df.format((float) ((double) doneCount / totalCount) * 100.0F) + "%";
            }
        }
        // Progress shown while sheets are still being written stops at 99%.
        if ("100%".equals(result)) result = "99%";
        return result;
    }

    /**
     * Writes the workbook into the zip stream as an entry with the given name.
     */
    public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
        ImportAndExportUtil.zipWorkBook(zipOutputStream, workbook, excelFileName);
    }

    /**
     * Zips the workbooks in memory, uploads the zip as fileName.zip and offers it for download. A
     * failure while zipping is rethrown as a KDBizException; a failure while uploading is only
     * logged and marked as failed.
     */
    @SuppressWarnings("deprecation")
    private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
        if (CollectionUtils.isEmpty(workbooks)) return;

        // 创建压缩文件输出流
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole zip is built in a byte array in memory.
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        try {
            for (Workbook workbook : workbooks) {
                // Each entry is named after the workbook's first sheet name.
                zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, and closing the zip stream writes
                // the end of the archive, so toByteArray below returns the complete zip.
                outStream.close();
                zipOutputStream.close();
            } catch (IOException ex) {
                log.error("epm-eb:exportdata");
                log.error(ex);
            }
        }

        String url;
        try {
            // The finished bytes are read back and saved to the temporary file cache.
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 43200);
            String processType = this.getPageCache().get("current_rpt_type");
            if(StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
            }
            IClientViewProxy clientProxy = formView.getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception e) {
            // Upload errors only mark the export failed.
            log.error(e.getMessage(), e);
            String exportFileId = getExportfileId();
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }
    }

    /**
     * Texts of reports that exceeded the cell limit, in insertion order and without duplicates.
     */
    private final Set<String> moreThanMaxExportSizeTemplateInfos = new LinkedHashSet<>(16);

    /**
     * Error message mapped to the set of "name【number】" of the templates that failed with it; only
     * exportByOrg creates it, so it is null for the other export types.
     */
    private Map<String, Set<String>> errorInfoMap = null;
    /**
     * Joins the oversize message and the per-template errors. The status becomes failed when no
     * sheet succeeded and partly finished otherwise; with no errors the status is left as it is.
     * In every case it then clears the cancel cache and the export job entry.
     */
    protected void afterExecute() {
        if (this.reportExportTaskRequest == null)
            return;

        // Up to two entries: the oversize message and the joined per-template errors, later joined
        // by ";".
        List<String> errorMessageList = new ArrayList<>(16);
        String errorMessage = "";
        if (CollectionUtils.isNotEmpty(moreThanMaxExportSizeTemplateInfos)) {
            errorMessage = ResManager.loadResFormat("报表：%1超过单个报表导出的最大单元格限制%2，不允许导出。", "POIExportCommand_005", "epm-eb-formplugin",
                    String.join(";",moreThanMaxExportSizeTemplateInfos), this.maxExportSize);
            errorMessageList.add(errorMessage);
        }
        // Each template becomes "template:message". For example, two templates failing with the
        // same message give two entries joined by "；".
        if (errorInfoMap != null && errorInfoMap.size() > 0){
            List<String> errorInfos = new ArrayList<>(16);
            for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()){
                String key = entry.getKey();
                Set<String> value = entry.getValue();
                for (String s : value){
                    // The localized "%1:%2" format puts the template text first and the message
                    // second.
                    errorInfos.add(ResManager.loadResFormat("%1:%2","", "epm-eb-formplugin", s, key));
                }
            }

            errorMessage = String.join("；",errorInfos);
            errorMessageList.add(errorMessage);
        }

        //更新导出文件状态
        if (CollectionUtils.isNotEmpty(errorMessageList)) {
            ExportFileStatusEnum status;
            // A zero count means every report failed, so the export failed; at least one merged
            // sheet makes it partly finished.
            if (successCounter.get() == 0) {
                status = ExportFileStatusEnum.EXPORT_FAIL;
            } else {
                status = ExportFileStatusEnum.PART_END;
            }

            ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, status.getIndex(), String.join(";",errorMessageList));
        }
        // Runs whether or not there were errors, so the cancel cache entry for this log id is
        // always removed.
        ExportExceptionHelper.getInstance().removeCancelExportLogIdCache(this.reportExportTaskRequest.getExportLogId());
        if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests()))
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);

    }


    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.reportExportTaskRequest.setExportDataRequests(exportDataRequests);
    }

    /**
     * The scheduler's entry point with context and parameters is left empty; the export runs only
     * through the no-argument execute.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    /**
     * Created on first use, so callers always get a map, empty when no RPA export recorded rows.
     */
    public Map<Long, Map<Integer, String>> getFloatRowRangeMap() {
        if (this.floatRowRangeMap == null)
            this.floatRowRangeMap = new HashMap<>(16);
        return floatRowRangeMap;
    }

    /**
     * Must be called before writeToWorkbookV1 to take effect on the workbooks it creates.
     */
    public void setNeedFlush(boolean needFlush) {
        this.needFlush = needFlush;
    }

    public void setReqTraceId(String reqTraceId) {
        this.reqTraceId = reqTraceId;
    }

    /**
     * Template id to a record holding id, name and number, filled by exportByOrg and read when
     * building sheet names and error texts.
     */
    private final Map<Long, DynamicObject> templateInfoMap = new HashMap<>(16);

    /**
     * Default that the constructor replaces with the request's timeout before execute registers
     * it.
     */
    public int exportTimeout = 1800;

    //最大sheet限制
    private int maxExportSheet = 255;

    //最大组织限制
    private int maxExportEntity = 255;


    //单个报表最大单元格限制
    private int maxExportSize = 500000;

}
