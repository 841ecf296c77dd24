/*
 * A read-only snapshot of one eb_bizruleset row. The constructor parses the left-side member JSON
 * and fetches the business model's view per dimension. It then classifies the left side as leaf or
 * non-leaf. All of this is done once, so the getters make no further lookups.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 业务规则（eb_bizruleset：model、bizctrlrange 业务模型、dataset、number、name、status 发布为 "1"、
 * formula 公式如 [Metric.M3]=[Metric.M1]+[Metric.M2]*2、leftmembers 左式各维度成员的 JSON {"Metric":["M3"],...}）
 */
public class RuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final Boolean status;
    private final Long dataSetId;
    private final Long bizCtrlRangeId;
    private final String formulaString;
    private final Map<String, Set<String>> leftMembers;
    private final Map<String, Long> viewMap;
    private final LeafFeature leafFeature;

    public RuleDto(DynamicObject rule, IModelCacheHelper modelCache) {
        id = rule.getLong("id");
        number = rule.getString("number");
        name = rule.getString("name");
        status = rule.getBoolean("status");
        dataSetId = rule.getLong("dataset");
        bizCtrlRangeId = rule.getLong("bizctrlrange");
        formulaString = rule.getString("formula");
        // The JSON maps dimension number to a member-number set, for example {"Metric":["M3"]}.
        leftMembers = JsonUtils.readValue(rule.getString("leftmembers"), new TypeReference<Map<String, Set<String>>>() {
        });
        // The views must be loaded before the leaf check, which resolves each member in its
        // dimension's view.
        viewMap = modelCache.getViewsByBusModel(bizCtrlRangeId);
        // NOTLEAF as soon as any left member resolves to a non-leaf member. Members that are not
        // found do not count, so Metric [M3] leaf plus Entity [E0] parent gives NOTLEAF, while
        // only unknown members give LEAF.
        boolean notLeaf = leftMembers.entrySet().stream().anyMatch(e -> e.getValue().stream().anyMatch(m -> {
            Member member = modelCache.getMember(e.getKey(), viewMap.get(e.getKey()), m);
            return member != null && !member.isLeaf();
        }));
        leafFeature = notLeaf ? LeafFeature.NOTLEAF : LeafFeature.LEAF;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 是否已发布 */
    public Boolean getStatus() {
        return status;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    /** 业务模型 */
    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    /** 维度编码 -> 左式成员编码 */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /** 维度编码 -> 业务模型的视图 */
    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    /** 左式变动类型成员含占用、执行成员 */
    public boolean isLeftMainMemContainCtControl() {
        // A rule with no ChangeType on its left side gives an empty set and returns false.
        Set<String> changeTypes = leftMembers.getOrDefault("ChangeType", new HashSet<>());
        // Working on a copy leaves the rule's own member set unchanged.
        Set<String> others = new HashSet<>(changeTypes);
        RuleFunctionUtils.removeCtControlMem("ChangeType", others);
        // The copy shrinks only if control members were present. {A, B, control member} becomes
        // {A, B}, and 2 < 3 returns true.
        return others.size() < changeTypes.size();
    }
}
