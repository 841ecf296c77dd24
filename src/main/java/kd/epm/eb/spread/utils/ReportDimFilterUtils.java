/*
 * Builds and resolves report filters. getDefaultFilter copies the template's filter into a new
 * ordered map. resolveFilterMember expands each condition map into sets of member numbers through
 * the model cache.
 */
package kd.epm.eb.spread.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 报表的过滤条件：维度编码 -> 成员条件；多个条件表之间为“或”，一个条件表内各维度为“且”
 */
public class ReportDimFilterUtils {

    /** 报表默认的过滤条件：模板上设的条件 */
    public static Map<String, List<MemberCondition>> getDefaultFilter(Object view, IModelCacheHelper modelCache,
                                                                      String orgNumber, ITemplateModel templateModel,
                                                                      IPageCache pageCache, Long processId, Long entityViewId) {
        // A shallow copy: the condition lists are still the template's own.
        return new LinkedHashMap<>(templateModel.getFilter());
    }

    /** 把条件解析为成员编码（按业务模型的维度视图，成员及其范围），每个条件表一项放入 filterMemberNumberList */
    public static void resolveFilterMember(List<Map<String, List<MemberCondition>>> filterMemberList,
                                           MemberPropCache memberPropCache, IModelCacheHelper modelCache,
                                           List<Map<String, Set<String>>> filterMemberNumberList, Long bizModelId,
                                           String currentEntityNumber) {
        // Views come from the business model, not from the template.
        Map<String, Long> views = modelCache.getViewsByBusModel(bizModelId);
        for (Map<String, List<MemberCondition>> filter : filterMemberList) {
            // A null condition map is skipped and adds no entry, so the output list can be shorter
            // than the input and indexes may not line up.
            if (filter == null) {
                continue;
            }
            Map<String, Set<String>> numbers = new LinkedHashMap<>(8);
            filter.forEach((dim, conditions) -> {
                // Dimensions unknown to the model cache are left out of the result.
                if (modelCache.getDimension(dim) == null) {
                    return;
                }
                // A dimension whose condition list is empty still gets an empty set.
                Set<String> members = numbers.computeIfAbsent(dim, k -> new LinkedHashSet<>());
                for (MemberCondition condition : conditions) {
                    // A missing range means RangeEnum.ONLY; a present one must parse as an
                    // integer, or parseInt throws NumberFormatException.
                    int range = condition.getRange() == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(condition.getRange());
                    for (Member member : modelCache.getMember(dim, views.get(dim), condition.getNumber(), range)) {
                        // The LinkedHashSet drops numbers repeated by overlapping conditions and
                        // keeps first-seen order.
                        members.add(member.getNumber());
                    }
                }
            });
            filterMemberNumberList.add(numbers);
        }
    }
}
