/*
 * Immutable holder for one rule row: its number string, its business model id, and the member
 * numbers its formulas use for each dimension number.
 */
package kd.epm.eb.common.rule.edit;

import java.util.Map;
import java.util.Set;

/**
 * 规则管理中的一行规则：编码、业务模型，及左右式用到的成员（维度编码 -> 成员编码）
 */
public class RuleManageRowPojo {

    private final String numberString;
    private final Long bizModelId;
    private final Map<String, Set<String>> memberMap;

    public RuleManageRowPojo(String numberString, Long bizModelId, Map<String, Set<String>> memberMap) {
        this.numberString = numberString;
        this.bizModelId = bizModelId;
        // The map is kept as passed, so later changes the caller makes to it show through
        // getMemberMap.
        this.memberMap = memberMap;
    }

    public String getNumberString() {
        return numberString;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Map<String, Set<String>> getMemberMap() {
        return memberMap;
    }
}
