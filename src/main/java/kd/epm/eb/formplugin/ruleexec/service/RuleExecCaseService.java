package kd.epm.eb.formplugin.ruleexec.service;

import java.util.List;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;

/**
 * 规则执行方案微服务（epm/eb/RuleExecCaseService）
 */
public class RuleExecCaseService {

    /**
     * 逐个执行提交的方案，结果记在各自的执行日志中
     */
    public void submitRuleCase(List<RuleCaseExecContext> contexts) {
        for (RuleCaseExecContext context : contexts) {
            RuleExecCommand command = new RuleExecCommand();
            command.setRuleCase(context.getRuleCase());
            command.setTaskLogId(context.getLogId());
            command.doExecute();
        }
    }
}
