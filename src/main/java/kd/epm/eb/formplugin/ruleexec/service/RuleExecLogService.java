/*
 * Singleton that writes rule-case execution logs: one main log per run and one detail log per rule
 * row. Each create method saves a new record and returns its id. Every update goes through a
 * single load-change-save helper, which either replaces status and text or stores the execution
 * range as JSON.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;

/**
 * 规则方案执行日志 eb_ruleexeccaselog（model、name、status、message、progress），
 * 及每条规则的明细日志 eb_rulecaselogdetaill（mainlog、bizrule 规则编码、seq、status、detail、execrange）
 */
public class RuleExecLogService {

    private static final String CASE_LOG = "eb_ruleexeccaselog";
    private static final String DETAIL_LOG = "eb_rulecaselogdetaill";
    /**
     * The methods synchronize on this single instance, so all callers in one JVM share one lock.
     */
    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /** 定时任务执行方案的日志，名称为方案编码 */
    public Long createCronJobLog(long modelId, String caseNumber) {
        // Same as createJobLog, with the case number as the name.
        return createJobLog(modelId, caseNumber);
    }

    /** 执行方案的日志，列表执行时名称为“编码-名称” */
    public synchronized Long createJobLog(long modelId, String name) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CASE_LOG);
        log.set("model", modelId);
        log.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The id is read after the save and is the value that later update calls take.
        return log.getLong("id");
    }

    public synchronized Long createDetailLog(Long caseLogId, RuleRow row, int index, String text) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DETAIL_LOG);
        log.set("mainlog", caseLogId);
        log.set("bizrule", row.getRuleDto().getNumber());
        // seq is the caller's index. A new detail log always starts in EXEC_ING.
        log.set("seq", index);
        log.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        log.set("detail", text);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum status, String text) {
        // Status and text are replaced together in one save.
        update(DETAIL_LOG, detailLogId, log -> {
            log.set("status", status.getCode());
            log.set("detail", text);
        });
    }

    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> execRange) {
        // Stores only the range as a JSON string. Status and detail are left as they are.
        update(DETAIL_LOG, detailLogId, log -> log.set("execrange", JsonUtils.getJsonString(execRange)));
    }

    public void updateExecLogProgress(Long caseLogId, String progress) {
        update(CASE_LOG, caseLogId, log -> log.set("progress", progress));
    }

    /** @param ctx 调用方均传 null */
    public void updateExecStatus(Long caseLogId, Object ctx, String statusCode, String message) {
        update(CASE_LOG, caseLogId, log -> {
            log.set("status", statusCode);
            log.set("message", message);
        });
    }

    /**
     * Synchronized so that, within this JVM, one update's load and save do not interleave with
     * another update's.
     */
    private synchronized void update(String entity, Long id, Consumer<DynamicObject> change) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entity);
        change.accept(log);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
