/*
 * Collects report data for a batch export task without a real screen. It builds a headless form
 * view for the export form, with its own page cache, and one report plugin per export request. For
 * each request it reads the period, data type and version from the report process record and
 * writes them onto the request. It then stores the request's context in the shared page cache and
 * runs either a POI fix or a POI dynamic report process against a DataSpreadContainer. The
 * container's data map is collected under the template id. The float area rows of each template
 * are recorded as a side effect, so getFloatRowRangeMap is only filled after getReportData has
 * run.
 */
package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.DataSpreadContainer;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class DataExportCommand {

    private final static Log log = LogFactory.getLog(DataExportCommand.class);
    private final ReportExportTaskRequest reportExportTaskRequest;
    //整合数据
    private final Map<Long,Map<Integer, String>> floatRowRangeMap;
    /**
     * One view and one page cache are shared by every request in the task; cacheContextParam
     * overwrites the context keys for each request in turn.
     */
    private final IFormView formView;
    private final IPageCache pageCache;

    public DataExportCommand(ReportExportTaskRequest reportExportTaskRequest){
        this.formView = initFormView();
        this.pageCache = formView.getPageCache();
        this.reportExportTaskRequest = reportExportTaskRequest;
        this.floatRowRangeMap = new HashMap<>(16);
    }
    /**
     * Creates a view for the export form with a random page id and attaches a new PageCache to it
     * before initialize. The cache expiry time is set one hour before now. The controller's
     * loadData method is invoked by reflection; on failure the error is logged and rethrown as a
     * KDBizException carrying the original message.
     */
    public final IFormView initFormView() {
        String formId = "bgm_exportbyorg";
        String pageId = UUID.randomUUID() + "";
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        params.setFormId(formId);
        params.setCacheExpireTime(System.currentTimeMillis() - 3600000L);
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        IFormView fv = new FormView();
        fv.addService(IPageCache.class, new PageCache(pageId));
        fv.initialize(params);
        IFormController srv = fv.getService(IFormController.class);

        try {
            MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
            return fv;
        } catch (Exception e) {
            log.error("POIExportCommand:MethodUtils.invokeMethod error:");
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }
    public Map<Long,Map<String, Object>> getReportData(){
        // Keyed by template id; the value is the data map collected by the spread container.
        Map<Long,Map<String, Object>> reportDataMap = new HashMap<>(16);
        if (reportExportTaskRequest == null ||
                CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return reportDataMap;
        }
        // The model id comes from the first request only, and that single model cache is used for
        // every request in the task.
        ReportExportDataRequest reportExportDataRequest = reportExportTaskRequest.getExportDataRequests().get(0);
        Long modelId = reportExportDataRequest.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        log.info("exportCommand:modelId:"+ modelId);
        try {
            for (ReportExportDataRequest request : reportExportTaskRequest.getExportDataRequests()) {
                // Looks up the report process by the request's process id; a request with no
                // matching record is skipped silently.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
                        "period, datatype, version",
                        new QFilter[]{new QFilter("id", "=", request.getProcessId())});
                if (dynamicObject == null) {
                    continue;
                }
                long periodId = dynamicObject.getLong("period");
                long dataTypeId = dynamicObject.getLong("datatype");
                long versionId = dynamicObject.getLong("version");
                // Writes the ids back onto the caller's request objects; the plugin set-up later
                // reads the period id from the request.
                request.setPeriodId(periodId);
                request.setDataTypeId(dataTypeId);
                request.setVersionId(versionId);
                Map<Long, Map<String, Object>> templateDataMap = doExportRequest(request, modelCache);
                if (MapUtils.isNotEmpty(templateDataMap)){
                    //不同任务下的报表可以是同一个，以之数据为准
                    reportDataMap.putAll(templateDataMap);
                }
            }
        }catch (Exception e){
            log.error(e.getMessage(),e);
            throw e;
        }
        return reportDataMap;
    }
    private Map<Long,Map<String,Object>> doExportRequest(ReportExportDataRequest request,
                                               IModelCacheHelper modelCacheHelper) {
        log.info("---begin export doExportRequest");
        // Must run before the template and plugin are built, because the report process reads
        // values such as current_report_id from this page cache.
        cacheContextParam(request);
        //获取模板
        ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(request.getTemplateId()),
                pageCache, request.getEntityViewId());
        templateModel.setModelId(request.getModelId());
        if (request.getDataUnit() != null){
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }
        // Collects the cell data that the report process produces; its data map becomes the result
        // for this template.
        DataSpreadContainer spreadContainer = new DataSpreadContainer();
        AbstractReportPlugin abstractReportPlugin;
        try {
            log.info("export initReportPlugin begin.");
            abstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper,
                    spreadContainer, true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any set-up failure is logged and rethrown as a KDBizException carrying only the
            // message.
            throw new KDBizException(e.getMessage());
        }
        //构建整合行属性
        buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
        // Guava's ImmutableMap rejects null keys and values, so a null data map fails here.
        return ImmutableMap.of(request.getTemplateId(), spreadContainer.getDataMap());
    }



    private void cacheContextParam(ReportExportDataRequest request) {
        // Context keys read by the report plugin; they are overwritten for each request because
        // the page cache is shared.
        pageCache.put("current_org", request.getEntityId() + "");
        pageCache.put("current_rpt", request.getTemplateId() + "");
        pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        pageCache.put("current_processid", request.getReportProcessId() + "");
        pageCache.put("current_report_id", request.getProcessId() + "");
    }

    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel,
                                                  IModelCacheHelper modelCacheHelper, ISpreadContainer spreadContainer,
                                                  boolean isRefreshData) {
        // The organization is resolved in the request's entity view; if it is not found, a
        // localized error naming the view and the id is thrown.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
        if (orgMember == null) {
            throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "",
                    "epm-eb-formplugin", request.getEntityViewId(), request.getEntityId()));
        }
        // The template type is compared as a string with the EBFIX number. Fix templates get a
        // POIFixReportProcess; every other type gets a dynamic process with a 500000-value export
        // cap.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));

        //导出封装数据
        Long exportLogId = reportExportTaskRequest.getExportLogId();
        AbstractReportPlugin abstractReportPlugin = isFixReport ?
                new POIFixReportProcess(exportLogId, spreadContainer, isRefreshData, request, 0) :
                new POIDynamicReportProcess(exportLogId, spreadContainer, request.getSheetName(), isRefreshData, 500000);

        // The view is attached and the plugin initialized before the process ids, process type and
        // template model are set on it.
        abstractReportPlugin.setView(formView);
        abstractReportPlugin.initialize();
        abstractReportPlugin.setProcessId(request.getProcessId());
        abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
        abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
        abstractReportPlugin.setTemplateModel(templateModel);
        templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);

        Map<String, Long> dimensionView = templateModel.getDimensionView();
        // Puts the request's entity view into the template's dimension view map, which is then
        // used to resolve the default member ids.
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(),modelCacheHelper, dimensionView));
        abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        //设置视图
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");
        // Stores the serialized template base info and the period id, written onto the request in
        // getReportData, for the plugin to read.
        pageCache.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        pageCache.put("CURRENT_PERIOD", request.getPeriodId() + "");
        //filterMember
        if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
            abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
        } else {
            Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(null,modelCacheHelper,
                    orgMember.getNumber(), templateModel, pageCache, request.getProcessId(),request.getEntityViewId());
            List<Map<String, List<MemberCondition>>> list = new ArrayList<>(16);
            list.add(filterMember);
            abstractReportPlugin.setFilterMemberMap(list);
            request.setFilterMemberList(list);
        }
        // Called with no event, after all context, template and filters are in place.
        abstractReportPlugin.afterCreateNewData(null);
        //处理过滤条件为空的行
        abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
        return abstractReportPlugin;
    }

    private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // The float rows come from the multi-area manager of the spread manager that the plugin
        // just built.
        Map<Integer, String> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
        floatRowRangeMap.put(templateId,floatAreaRow);
    }
    public Map<Long, Map<Integer, String>> getFloatRowRangeMap(){
        return floatRowRangeMap;
    }


}
