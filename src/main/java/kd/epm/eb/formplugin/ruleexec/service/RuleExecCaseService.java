/*
 * Service entry points for rule cases. One runs submitted cases one after another through
 * RuleExecCommand. The other runs cases named in a parameter map through ExecuteRuleTask and wraps
 * the outcome in an ApiResult.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask;

/**
 * 规则执行方案微服务（epm/eb/RuleExecCaseService）
 */
public class RuleExecCaseService {

    /**
     * 逐个执行提交的方案，结果记在各自的执行日志中
     */
    public void submitRuleCase(List<RuleCaseExecContext> contexts) {
        for (RuleCaseExecContext context : contexts) {
            // Each context gets a fresh command. An exception from doExecute propagates and leaves
            // the remaining contexts unrun.
            RuleExecCommand command = new RuleExecCommand();
            command.setRuleCase(context.getRuleCase());
            command.setTaskLogId(context.getLogId());
            command.doExecute();
        }
    }

    /** 执行体系（modelNumber）的规则方案（caseNumber，逗号分隔），同定时任务 */
    public ApiResult executeRuleExecCase(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空,请检查。", "RuleExecCaseService_0", "epm-eb-mservice"));
        }
        // Only KDBizException is turned into a failed result carrying its message. Other
        // exceptions propagate to the caller.
        try {
            new ExecuteRuleTask().execute(RequestContext.get(), param);
        } catch (KDBizException e) {
            return ApiResult.fail(e.getMessage());
        }
        // Success echoes the caseNumber value from the request as its data.
        ApiResult result = ApiResult.success(param.get("caseNumber"));
        result.setMessage(ResManager.loadKDString("规则方案执行完成，结果见执行日志。", "RuleExecCaseService_1", "epm-eb-mservice"));
        return result;
    }
}
