/*
 * Rejects rule lists in which two rules of the same dataset write to overlapping cells. Rules are
 * compared pairwise, and the overlapping pairs are reported together.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则的校验
 */
public class RuleUtils {

    /**
     * 同一数据集的两条规则，左式在每个共有维度上都有相同成员（未列出的维度为全部成员）时适用范围重叠，重叠时报错
     *
     * @param ruleId 只校验该规则与其它规则；为空时校验全部
     */
    public static void checkScopeOfApplicationOverlap(List<RuleDto> rules, Long ruleId) {
        List<String> overlaps = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            for (int j = i + 1; j < rules.size(); j++) {
                RuleDto a = rules.get(i), b = rules.get(j);
                // A pair counts when ruleId is null or names one of the two rules, both rules
                // share a dataset, and every left-side dimension of a is either absent from b or
                // shares a member with it. For example, a {Metric:[M1], Entity:[E1]} and b
                // {Metric:[M1,M2]} overlap, because Entity is absent from b and Metric shares M1.
                if ((ruleId == null || ruleId.equals(a.getId()) || ruleId.equals(b.getId())) && a.getDataSetId().equals(b.getDataSetId())
                        && a.getLeftMembers().entrySet().stream().allMatch(e -> !b.getLeftMembers().containsKey(e.getKey())
                        || !Collections.disjoint(e.getValue(), b.getLeftMembers().get(e.getKey())))) {
                    overlaps.add(a.getNumber() + "、" + b.getNumber());
                }
            }
        }
        // All pairs are collected first, so one error lists every overlap, joined by "；".
        if (!overlaps.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("以下规则的适用范围重叠：%1", "RuleUtils_0", "epm-eb-formplugin", String.join("；", overlaps)));
        }
    }
}
