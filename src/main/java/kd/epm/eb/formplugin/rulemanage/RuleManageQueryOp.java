/*
 * Turns a set of rule ids into rows for the view check. It looks up the business models of those
 * rules, then loads the rules of each model through RuleService. Each rule becomes one row that
 * merges its left-side members with the members its right side references, keyed by dimension.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则管理的查询
 */
public class RuleManageQueryOp {

    /** 规则（eb_bizruleset）的行：左式成员与右式引用的成员 */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Set<Long> ruleIds) {
        Set<Long> bizModelIds = QueryServiceHelper.query("eb_bizruleset", "bizctrlrange", new QFilter("id", "in", ruleIds).toArray()).stream()
                .map(rule -> rule.getLong("bizctrlrange")).collect(Collectors.toSet());
        List<RuleManageRowPojo> rows = new ArrayList<>();
        for (Long bizModelId : bizModelIds) {
            // Every id is passed for each model, but listRule also filters by model, so each rule
            // appears once, under its own model.
            for (RuleDto rule : RuleService.getInstance().listRule(bizModelId, null, new ArrayList<>(ruleIds))) {
                Map<String, Set<String>> members = new HashMap<>(16);
                // Each dimension keeps a HashSet, so a member named on both sides is stored once.
                rule.getLeftMembers().forEach((dim, numbers) -> members.computeIfAbsent(dim, k -> new HashSet<>()).addAll(numbers));
                // Each right-side reference is a dimension-to-member map. Left Metric {M3} plus
                // references Metric.M1 and Metric.M2 gives Metric {M1, M2, M3}.
                RuleGraphService.getInstance().getRightRefs(rule)
                        .forEach(ref -> ref.forEach((dim, number) -> members.computeIfAbsent(dim, k -> new HashSet<>()).add(number)));
                rows.add(new RuleManageRowPojo(rule.getNumber(), bizModelId, members));
            }
        }
        return rows;
    }
}
