/*
 * Runs rule execution cases for one model as a scheduled job. It reads a model number and
 * comma-separated case numbers from the job parameters and resolves the model and the cases. It
 * then checks that every case has a saved execution range. For each case it creates a job log,
 * refreshes the case entity and calls the inherited doExecute. Any failed check throws
 * KDBizException before any case runs.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;

public class ExecuteRuleTask extends RuleExecCommand {

    private static final Log log = LogFactory.getLog(ExecuteRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("执行规则定时任务参数："+JSON.toJSONString(map));
        if (map == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget"));
        }
        Object modelNumber = map.get("modelNumber");
        // The cast means a non-String caseNumber parameter fails with ClassCastException before
        // the null check.
        String caseNumber = (String)map.get("caseNumber");
        if (modelNumber == null || caseNumber == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget"));
        }
        //查询模型
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());

        // Trimming plus the regex strips spaces around every comma, so " A01 , A02" becomes
        // ["A01","A02"].
        String[] caseNumbers = caseNumber.trim().split("\\s*,\\s*");
        QFilter caseQfilter = new QFilter("number", "in", caseNumbers);
        caseQfilter.and("model.shownumber", "=", modelNumber);
        DynamicObjectCollection caseDys = QueryServiceHelper.query("eb_ruleexeccase", "number,name,id", caseQfilter.toArray());
        // Compares against the distinct count, so duplicates are tolerated. For "A01,A01,A02",
        // three entries collapse to two, and only two rows are needed. A case missing under this
        // model makes the count fall short and throws.
        if (modelDoj == null || caseDys == null || caseDys.size() < new HashSet<>(Arrays.asList(caseNumbers)).size()) {
            throw new KDBizException(ResManager.loadResFormat("查询不到体系或方案，体系编码：%1，方案编码：%2。", "DataLockService_2", "epm-eb-budget", modelNumber, caseNumber));
        }
        //校验是否存在方案执行范围
        Map<Long, String> caseIdNumberMap = new HashMap<>(16);
        // Starts as all requested case ids, then shrinks to the ids that still lack an execution
        // range.
        Set<Long> ruleCaseIds = new HashSet<>(16);
        for (DynamicObject caseDy : caseDys) {
            long caseId = caseDy.getLong("id");
            caseIdNumberMap.put(caseId, caseDy.getString("number"));
            ruleCaseIds.add(caseId);
        }

        long modelId = modelDoj.getLong("id");
        //查询数据库
        DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "execrange,ruleexeccaseids", new QFilter("ruleexeccaseids.fbasedataid_id","in",ruleCaseIds).toArray());
        if (ruleCaseSelRanges == null) {
            throw new KDBizException(ResManager.loadResFormat("规则执行方案%1未选择执行范围，请到规则执行方案选中对应方案点击执行选择对应范围后保存执行范围。", "RuleJsUtils_4", "epm-eb-formplugin", caseNumbers));
        }
        Set<Long> hasRangeRuleCaseIds = new HashSet<>(16);
        for (DynamicObject obj : ruleCaseSelRanges) {
            DynamicObjectCollection ruleCaseObjs = obj.getDynamicObjectCollection("ruleexeccaseids");
            // A range record may also list cases outside the request. The later removeAll ignores
            // those extra ids.
            Set<Long> ruleCaseIdSet = ruleCaseObjs.stream().map((ob) -> ob.getLong("fbasedataid_id")).collect(Collectors.toSet());
            hasRangeRuleCaseIds.addAll(ruleCaseIdSet);
        }
        // For example, requested ids {1,2,3} with ranges covering {1,3,9} leave {2}. The error
        // message then names that case's number.
        ruleCaseIds.removeAll(hasRangeRuleCaseIds);
        if (ruleCaseIds.size() > 0) {
            Set<String> caseNumberSet = new HashSet<>(16);
            for (Long ruleCaseId : ruleCaseIds) {
                caseNumberSet.add(caseIdNumberMap.get(ruleCaseId));
            }
            throw new KDBizException(ResManager.loadResFormat("规则执行方案%1未选择执行范围，请到规则执行方案选中对应方案点击执行选择对应范围后保存执行范围。", "RuleJsUtils_4", "epm-eb-formplugin", caseNumberSet));
        }

        for (DynamicObject caseDy : caseDys) {
            String casNumber = caseDy.getString("number");
            // taskLogId and ruleCase are inherited fields overwritten for each case, so they are
            // set before each doExecute call. Cases run one after another with no catch, so an
            // exception in one case stops the remaining cases.
            taskLogId = RuleExecLogService.getInstance().createCronJobLog(modelId, casNumber);
            DynamicObject doj = RuleCaseService.getInstance().updateCaseEntity(modelId,casNumber);
            this.ruleCase = RuleCase.of(doj,true);
            doExecute();
        }
    }

}
