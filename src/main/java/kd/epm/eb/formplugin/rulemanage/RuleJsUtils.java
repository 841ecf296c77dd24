/*
 * Checks one rule row against views gathered from earlier rows. For each member of the row, it
 * finds which views of that dimension in the row's business model hold the member. It then narrows
 * the candidate view set for that dimension in dimViewMap. The caller reuses one dimViewMap across
 * rows, so the check spans all of them, and an empty set raises the error.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

/**
 * 规则编辑的校验
 */
public class RuleJsUtils {

    /**
     * 规则的成员须出自业务模型中每个维度的同一个视图：dimViewMap 记下各维度仍可用的视图，没有可用的视图时报错
     */
    public static void checkRuleManageRowPojoDifferentView(IModelCacheHelper modelCache, int rowIndex, Map<String, Set<Long>> dimViewMap,
                                                           RuleManageRowPojo row) {
        Map<String, List<Long>> views = modelCache.getViewGroupViewsByBusModel(row.getBizModelId());
        for (Map.Entry<String, Set<String>> dimMembers : row.getMemberMap().entrySet()) {
            String dim = dimMembers.getKey();
            for (String number : dimMembers.getValue()) {
                // A dimension with no view group in the business model yields an empty set.
                Set<Long> holders = views.getOrDefault(dim, new ArrayList<>()).stream()
                        .filter(view -> modelCache.getMember(dim, view, number) != null).collect(Collectors.toSet());
                // A member found in no view is not an error, and it does not narrow the
                // candidates.
                if (holders.isEmpty()) {
                    continue;
                }
                // The first member seen for a dimension seeds its set, and later members intersect
                // with it. Views {1,2} then {2,3} leave {2}; a later member in {3} only leaves
                // nothing and throws.
                Set<Long> used = dimViewMap.computeIfAbsent(dim, k -> new HashSet<>(holders));
                used.retainAll(holders);
                if (used.isEmpty()) {
                    // rowIndex is zero-based, so the message shows it plus one.
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则%2：维度%3的成员来自不同的视图。", "RuleJsUtils_0", "epm-eb-formplugin",
                            rowIndex + 1, row.getNumberString(), dim));
                }
            }
        }
    }
}
