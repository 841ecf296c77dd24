/*
 * Resolves page-dimension members for report export through a single shared instance.
 * getDimMemberNumberMap builds, for each report, a map from dimension to member number. It starts
 * from the template's page members, which are cached per template id in a map the caller owns. It
 * then overrides the entity dimension with the report's organization and the dimensions in
 * defaultDimNumber2Id with their configured member. It fails if any dimension is left without a
 * member. The other methods convert numbers to ids and order a map by the template's page
 * dimensions.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 报表导出的页面维度成员
 */
public class ReportExportHelper {

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    /** 维度编码 -> 成员编码 转为 维度编码 -> 成员 id（按维度视图，体系中没有的略过） */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> dimMemberMap, IModelCacheHelper modelCache,
                                                      Map<String, Long> dimViews) {
        Map<String, Long> ids = new HashMap<>(8);
        if (dimMemberMap != null) {
            dimMemberMap.forEach((dim, number) -> {
                // dimViews.get can give null for a dimension that has no view. Members the model
                // cache can't find are dropped instead of causing a failure.
                Member member = modelCache.getMember(dim, dimViews.get(dim), number);
                if (member != null) {
                    ids.put(dim, member.getId());
                }
            });
        }
        return ids;
    }

    /** 页面维度按 sortPageDimMap 的次序，即模板的次序 */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pageDims) {
        // Returns a new list in the incoming order, so callers can change it without touching the
        // given list.
        return new ArrayList<>(pageDims);
    }

    /** 按模板页面维度的次序排，其余维度在后 */
    public Map<String, String> sortPageDimMap(Map<String, String> dimMemberMap, List<IPageDimensionEntry> pageDims) {
        // For template dimensions [Entity, Period] and the map {Account=a, Period=p, Entity=e},
        // the result is Entity, Period, then Account. Template dimensions absent from the map are
        // skipped.
        Map<String, String> sorted = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : pageDims) {
            String dim = entry.getDimension().getNumber();
            if (dimMemberMap.containsKey(dim)) {
                sorted.put(dim, dimMemberMap.get(dim));
            }
        }
        dimMemberMap.forEach(sorted::putIfAbsent);
        return sorted;
    }

    /**
     * 一张报表的页面维度成员编码：模板的页面成员（按模板缓存于 allPageDimMemberMap），组织为报表的组织，
     * defaultDimNumber2Id 中的维度（期间、版本、数据类型）为其成员；页面维度没有成员时不能导出
     */
    public Map<String, String> getDimMemberNumberMap(IFormView view, Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimNumber2Id, Long modelId, Long periodId,
                                                     ProcessTypeEnum processType, Long reportProcessId, Long processId,
                                                     Long templateId, Long orgId, String orgNumber, Long entityViewId, Object extra) {
        // The template's page members are built only for the first report of that template. The
        // copy into a new LinkedHashMap lets the overrides below change values without altering
        // the cached map.
        Map<String, String> members = new LinkedHashMap<>(allPageDimMemberMap.computeIfAbsent(templateId, id -> {
            ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(id), view.getPageCache(), entityViewId);
            Map<String, String> pageMembers = new LinkedHashMap<>(8);
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                // A page dimension with no members maps to null here. The loop below rejects that
                // unless an override supplies a value.
                pageMembers.put(entry.getDimension().getNumber(), entry.getMembers().isEmpty() ? null : entry.getMembers().get(0).getNumber());
            }
            return pageMembers;
        }));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, String> member : members.entrySet()) {
            String dim = member.getKey();
            // Entity always takes the report's organization number, so a null orgNumber fails as
            // well.
            if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                member.setValue(orgNumber);
            } else if (defaultDimNumber2Id.get(dim) != null) {
                // Looked up by id with no view. An id the cache doesn't know leaves null, which is
                // rejected just below.
                Member m = modelCache.getMember(dim, null, defaultDimNumber2Id.get(dim));
                member.setValue(m == null ? null : m.getNumber());
            }
            if (member.getValue() == null) {
                throw new KDBizException(ResManager.loadResFormat("页面维度“%1”没有可导出的成员。", "ReportExportHelper_0", "epm-eb-formplugin", dim));
            }
        }
        return members;
    }
}
