/*
 * Shared singleton that a running rule case polls to learn whether stopping has been requested.
 */
package kd.epm.eb.common.report.ruleexec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;

public class RuleCaseExecExceptionHelper {

    private static final RuleCaseExecExceptionHelper INSTANCE = new RuleCaseExecExceptionHelper();

    public static RuleCaseExecExceptionHelper getInstance() {
        return INSTANCE;
    }

    /** 方案执行日志已请求终止时抛出 RuleCaseExecCancelException */
    public void judgeTaskCancel(Long caseLogId) {
        // Each call queries the case log's status afresh, so a cancellation takes effect at the
        // next poll.
        DynamicObject log = QueryServiceHelper.queryOne("eb_ruleexeccaselog", "status", new QFilter("id", "=", caseLogId).toArray());
        // A missing log, or any other status such as "1" for running, returns normally.
        if (log != null && ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equals(log.getString("status"))) {
            throw new RuleCaseExecCancelException(ResManager.loadKDString("规则方案执行已终止。", "RuleCaseExecExceptionHelper_0", "epm-eb-common"));
        }
    }
}
