/*
 * Polls rule-execution case logs until each one has finished, reporting progress while it waits.
 * The ids come as a JSON array in the "logId" parameter. Every 200 ms the task queries name,
 * status and message for those ids and counts the rows already in an end status. While some are
 * still running it reports the share finished. Once all have ended it reports 100 with one
 * "name：message" line per log and returns.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则执行的后台任务：方案已提交给微服务 RuleExecCaseService 执行，本任务等参数 logId 中各方案日志结束，反馈进度，
 * 最后报告各方案的结果
 */
public class JobExecRuleTask extends AbstractTask {

    /**
     * A log in any status outside these three keeps the task polling.
     */
    private static final List<String> END_STATUS = Arrays.asList(ReportRuleExecStatusEnum.EXEC_END.getCode(),
            ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The parameter is a JSON array text such as "[11,12]".
        List<Long> logIds = JsonUtils.readValue((String) map.get("logId"), new TypeReference<List<Long>>() {});
        while (true) {
            DynamicObjectCollection logs = QueryServiceHelper.query("eb_ruleexeccaselog", "name,status,message",
                    new QFilter("id", "in", logIds).toArray());
            long ended = logs.stream().filter(log -> END_STATUS.contains(log.getString("status"))).count();
            // This also holds when no log matches the ids (0 == 0), so an empty or unknown id list
            // ends at once with empty result text.
            if (ended == logs.size()) {
                feedbackProgress(100, logs.stream().map(log -> ResManager.loadResFormat("%1：%2", "JobExecRuleTask_0",
                        "epm-eb-formplugin", log.getString("name"), log.getString("message"))).collect(Collectors.joining("\n")), null);
                return;
            }
            // The percent is rounded down, so 2 ended of 3 gives 200 / 3 = 66. The size cannot be
            // zero here, because that case already returned above.
            feedbackProgress((int) (ended * 100 / logs.size()), ResManager.loadKDString("规则执行中", "JobExecRuleTask_1", "epm-eb-formplugin"), null);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the task stops without sending the final 100
                // report.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
