/*
 * An immutable pair: a rule list and a map from rule id to the ids of all rules reachable
 * downstream from it.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务模型已发布的规则，及每条规则（id）执行后需补算的下游规则（id）
 */
public class RuleCacheContext {

    private final List<RuleDto> ruleDtoList;
    /**
     * Keys and values are rule ids written as strings; a rule with no downstream rules maps to an
     * empty set.
     */
    private final Map<String, Set<String>> offSuccessorMap;

    public RuleCacheContext(List<RuleDto> ruleDtoList, Map<String, Set<String>> offSuccessorMap) {
        this.ruleDtoList = ruleDtoList;
        this.offSuccessorMap = offSuccessorMap;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }
}
