/*
 * Lets a report plugin serve Excel requests without a real page. iniFormView builds a headless
 * view, and getReportPlugin is where an implementer prepares itself for a request. setReportPlugin
 * is the shared setup: it loads the template, checks the organization, and fills the plugin's
 * fields and page-cache keys. pluginCellValueUpdate casts the implementer to AbstractReportPlugin,
 * so only report plugins can use it, and results are read from the plugin's ExcelSpreadContainer.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Excel 插件打开的报表：无页面的报表插件，请求的结果放在 ExcelSpreadContainer 的 operateMaps 中返回 Excel
 */
public interface IExcelOpenReportBaseService {

    /** 报表插件的无页面视图 */
    default IFormView iniFormView(ExcelOpenReportParams openReportParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        // A fresh random page id gives each request its own page and page cache.
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.setFormId(formId);
        IFormView view = new FormView();
        view.initialize(parameter);
        return view;
    }

    /** 按请求备好的报表插件 */
    AbstractReportPlugin getReportPlugin(ExcelOpenReportParams openReportParams);

    /** 把请求的模板、组织与报表进度放入报表插件及其页面缓存 */
    default void setReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams) {
        // The template is loaded and built first; an unknown template id makes buildTemplateModel
        // throw before anything on the plugin changes.
        ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(openReportParams.getTemplateId()),
                plugin.getPageCache(), openReportParams.getOrgViewId());
        String entity = SysDimensionEnum.Entity.getNumber();
        plugin.setTemplateModel(templateModel);
        Member org = plugin.getModelCacheHelper().getMember(entity, openReportParams.getOrgViewId(), openReportParams.getOrgId());
        // The organization must exist in the given view. If it does not, the request fails with a
        // business exception, and by then the template model is already set on the plugin.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在。", "IExcelOpenReportBaseService_0", "epm-eb-formplugin"));
        }
        plugin.setProcessId(openReportParams.getProcessId());
        // The default members hold only the entity dimension, mapped to the organization's id;
        // copying into a HashMap makes the map mutable, unlike the singleton map.
        plugin.setDefaultDimMember(new HashMap<>(Collections.singletonMap(entity, org.getId())));
        plugin.setCurrentEntityNumber(org.getNumber());
        plugin.setCurrentEntityViewId(String.valueOf(openReportParams.getOrgViewId()));
        IPageCache pageCache = plugin.getPageCache();
        pageCache.put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        pageCache.put("current_report_id", String.valueOf(openReportParams.getProcessId()));
        pageCache.put("CURRENT_ORG_VIEW", String.valueOf(openReportParams.getOrgViewId()));
        // The mutex key joins the template, organization and process ids with underscores, e.g.
        // 101_202_303.
        pageCache.put("mutexKey", openReportParams.getTemplateId() + "_" + org.getId() + "_" + openReportParams.getProcessId());
    }

    /** Excel 提交的单元格值 [{"r", "c", "v"}] 交给报表插件 */
    default void pluginCellValueUpdate(ExcelOpenReportParams openReportParams) {
        ((AbstractReportPlugin) this).cellValueUpdate(new CellValueEvent((List<Map<String, Object>>) openReportParams.getValue()));
    }

    /**
     * The cast works only when the plugin was given an ExcelSpreadContainer.
     */
    default ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        return (ExcelSpreadContainer) plugin.getspreadContainer();
    }
}
