/*
 * An immutable, serializable pairing of a rule case with the id of its execution log.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;

/**
 * 提交给规则执行方案微服务的一次执行：方案及其执行日志
 */
public class RuleCaseExecContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RuleCase ruleCase;
    private final Long logId;

    public RuleCaseExecContext(RuleCase ruleCase, Long logId) {
        this.ruleCase = ruleCase;
        this.logId = logId;
    }

    public RuleCase getRuleCase() {
        return ruleCase;
    }

    public Long getLogId() {
        return logId;
    }
}
