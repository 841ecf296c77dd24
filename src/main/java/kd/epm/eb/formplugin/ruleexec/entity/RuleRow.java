/*
 * Serializable holder that pairs one rule with its execution range, given as member conditions per
 * dimension code. The rule is fixed at construction, while the range is set afterwards through the
 * setter.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则方案中的一行：规则及该行的执行范围（维度编码 -> 成员条件）
 */
public class RuleRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned only by the constructor.
     */
    private final RuleDto ruleDto;
    /**
     * Stays null until setExecRange is called. The setter stores the given map itself, not a copy.
     */
    private Map<String, List<MemberCondition>> execRange;
    /** 已解析为成员编码的执行范围，为空时按 execRange 解析 */
    private Map<String, Set<String>> fillExecRange;

    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    public void setExecRange(Map<String, List<MemberCondition>> execRange) {
        this.execRange = execRange;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }
}
