/*
 * Eager singleton service for rule execution cases. updateCaseEntity reloads a case by model and
 * number; if the case is waiting for an update, it drops entry rows whose rule no longer appears
 * in its business model, marks the case finished and saves it. createExecCaseByOrder builds and
 * saves a new case whose entry rows follow the given rule order.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则方案（eb_ruleexeccase：model、bizmodel、dataset、number、name、updatestatus、allowdisable、type，
 * 分录 selectruleentity：rulename 规则、rangejson 执行范围）
 */
public class RuleCaseService {

    /**
     * The service holds no per-call state, so one shared instance serves all callers.
     */
    private static final RuleCaseService INSTANCE = new RuleCaseService();

    public static RuleCaseService getInstance() {
        return INSTANCE;
    }

    /** 方案的最新数据（待更新的方案先更新），见 updateCaseEntity(long, String) */
    public DynamicObject updateCaseEntity(DynamicObject caseObj) {
        // Delegates by model id and number, so the returned object is freshly loaded and not the
        // argument passed in.
        return updateCaseEntity(caseObj.getLong("model.id"), caseObj.getString("number"));
    }

    /** 体系中编码为 caseNumber 的方案；待更新的方案先去掉已删除规则的行，置为更新完成 */
    public DynamicObject updateCaseEntity(long modelId, String caseNumber) {
        // A case is identified by its model id together with its number.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", caseNumber);
        DynamicObject caseObj = BusinessDataServiceHelper.loadSingle("eb_ruleexeccase",
                "id,model,bizmodel,dataset,number,name,updatestatus,allowdisable,type,selectruleentity.rulename,selectruleentity.rangejson", filter.toArray());
        // A missing case is returned as null. Cases in any status other than UPDATE_WAIT are
        // returned untouched and not saved.
        if (caseObj != null && CaseUpdateStatusEnum.UPDATE_WAIT.getCode().equals(caseObj.getString("updatestatus"))) {
            // Collects the ids of the rules that RuleService lists for the case's business model.
            // Entry rows are checked against this set.
            Set<Long> ruleIds = RuleService.getInstance().listRule(caseObj.getLong("bizmodel.id"), null, null).stream()
                    .map(RuleDto::getId).collect(Collectors.toSet());
            // Rows whose rule id is not in the set are removed. Those rows are gone from the saved
            // case.
            caseObj.getDynamicObjectCollection("selectruleentity").removeIf(row -> !ruleIds.contains(row.getLong("rulename.id")));
            caseObj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
            SaveServiceHelper.save(new DynamicObject[]{caseObj});
        }
        return caseObj;
    }

    /** 按规则的顺序生成规则方案（编码 RC+方案 id，数据集取第一条规则的） */
    public DynamicObject createExecCaseByOrder(List<Long> ruleIds, Long modelId, Long bizModelId) {
        DynamicObject caseObj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        // The id is generated first so that the number and name can be derived from it. An id of
        // 123 gives "RC123".
        long caseId = ID.genLongId();
        caseObj.set("id", caseId);
        caseObj.set("number", "RC" + caseId);
        caseObj.set("name", "RC" + caseId);
        caseObj.set("model", BusinessDataServiceHelper.loadSingle(modelId, "epm_model"));
        caseObj.set("bizmodel", bizModelId);
        // ruleIds must not be empty, because subList(0, 1) and get(0) would throw. The dataset
        // comes from the first rule only.
        caseObj.set("dataset", RuleService.getInstance().listRule(bizModelId, null, ruleIds.subList(0, 1)).get(0).getDataSetId());
        // Starts as NONE, so updateCaseEntity does not prune this case.
        caseObj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        caseObj.set("allowdisable", false);
        caseObj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        for (Long ruleId : ruleIds) {
            // Rows are appended in list order, which sets the case's rule order. A duplicate id
            // becomes a separate row.
            caseObj.getDynamicObjectCollection("selectruleentity").addNew().set("rulename", ruleId);
        }
        SaveServiceHelper.save(new DynamicObject[]{caseObj});
        return caseObj;
    }
}
