/*
 * Turns a stored budget template into a template model for export and Excel use.
 * queryTemplateDynamicObj loads the template row. buildTemplateModel copies its fields into a
 * BgTemplate, parses the layout JSON, picks the fixed or the default model, and fills the
 * dimension views. setDefaultPageDimMapToTemplateModel can then replace page dimension members in
 * place.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 导出用的预算模板：eb_templateentity（number、name、templatetype、model、bizmodel、dataset、dataunit，布局 data 为 JSON）
 */
public class ExportHelper {

    public static DynamicObject queryTemplateDynamicObj(Long templateId) {
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    /** 模板模型：维度视图取模板业务模型的视图，组织取 entityViewId */
    public static ITemplateModel buildTemplateModel(DynamicObject template, IPageCache pageCache, Long entityViewId) {
        // Checked here so callers can pass the result of queryTemplateDynamicObj directly, which
        // is null for an unknown id.
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("模板获取失败。", "ExportHelper_0", "epm-eb-formplugin"));
        }
        Long modelId = template.getLong("model");
        Long bizModelId = template.getLong("bizmodel");
        // A missing data unit is stored as "0".
        BgTemplate templateBaseInfo = new BgTemplate(template.getLong("id"), template.getString("number"),
                template.getString("name"), template.getString("templatetype"), modelId, bizModelId,
                template.getLong("dataset"), template.getString("dataunit") == null ? "0" : template.getString("dataunit"));
        JSONObject data = JSON.parseObject(template.getString("data"));
        // Only the EBFIX template type gets FixTemplateModel; every other type, including null,
        // gets DefaultTemplateModel.
        ITemplateModel templateModel = BgTemplateTypeEnum.EBFIX.getNumber().equals(templateBaseInfo.getTemplatetype())
                ? new FixTemplateModel(templateBaseInfo, data) : new DefaultTemplateModel(templateBaseInfo, data);
        // Views from the business model go in first; the entity view is put afterwards, so
        // entityViewId overrides whatever the business model maps for the entity dimension.
        templateModel.getDimensionView().putAll(ModelCacheContext.getOrCreate(modelId).getViewsByBusModel(bizModelId));
        templateModel.getDimensionView().put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        return templateModel;
    }

    /** 页面维度的成员改为给定的成员（体系中有的），返回同一模型 */
    public static ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> dimMemberMap,
                                                                     ITemplateModel templateModel, IModelCacheHelper modelCache) {
        // A null map leaves the model unchanged.
        if (dimMemberMap == null) {
            return templateModel;
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dim = entry.getDimension().getNumber();
            String number = dimMemberMap.get(dim);
            // A page member is replaced only when a number is given for that dimension and the
            // cache finds it in the template's view; otherwise the template's members stay.
            if (number != null && modelCache.getMember(dim, templateModel.getDimensionView().get(dim), number) != null) {
                entry.getMembers().clear();
                // The entry then holds exactly one member, which supplies only the given number.
                entry.getMembers().add(() -> number);
            }
        }
        return templateModel;
    }
}
