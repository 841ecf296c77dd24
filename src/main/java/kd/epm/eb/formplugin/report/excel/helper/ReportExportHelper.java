package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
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
        return new ArrayList<>(pageDims);
    }

    /** 按模板页面维度的次序排，其余维度在后 */
    public Map<String, String> sortPageDimMap(Map<String, String> dimMemberMap, List<IPageDimensionEntry> pageDims) {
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
}
