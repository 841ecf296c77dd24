/*
 * Helpers for report approval, kept in one stateless singleton. updateProcessDynamics fills the
 * approval columns of report process rows in place, using bill numbers from eb_approvebill and
 * participants from the workflow service. isParentEntityInApprove looks for a live approval bill
 * on the parent organization of the given dimension members.
 */
package kd.epm.eb.business.approvetype;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 审批
 */
public class ApproveUtils {

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 报表流程行（id、approvebill）的审批列：approvedesc 为所在审批单（eb_approvebill）的单号，auditor 为其工作流待办的参与人。
     * 只填 processTemplateMap 中（有模板）的流程。
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics, Map<Long, Long> processTemplateMap, Set<Long> approveBillIds) {
        // Builds a map from bill id to bill number; a null bill number becomes an empty string, so
        // approvedesc is never set to null.
        Map<Long, String> billNos = QueryServiceHelper.query("eb_approvebill", "id, billno", new QFilter[]{new QFilter("id", QCP.in, approveBillIds)})
                .stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> Objects.toString(bill.getString("billno"), "")));
        // If no bill is found, the workflow is never queried and every row keeps its old
        // approvedesc and auditor.
        if (billNos.isEmpty()) {
            return;
        }
        // The workflow service is keyed by bill id as a string, so the lookup below also uses
        // String.valueOf.
        Map<String, List<BizProcessStatus>> processStatus = WorkflowServiceHelper.getBizProcessStatus(
                billNos.keySet().stream().map(String::valueOf).toArray(String[]::new));
        for (DynamicObject row : processDynamics) {
            Long billId = row.getLong("approvebill");
            // Rows whose process id has no template in processTemplateMap, or whose bill was not
            // found, are left untouched.
            if (!processTemplateMap.containsKey(row.getLong("id")) || !billNos.containsKey(billId)) {
                continue;
            }
            row.set("approvedesc", billNos.get(billId));
            List<BizProcessStatus> statuses = processStatus.get(String.valueOf(billId));
            // If the workflow has no status for the bill, auditor keeps its previous value; only
            // approvedesc is written.
            if (statuses != null) {
                // Participant names are de-duplicated in first-seen order and joined by ";", so A,
                // B, A becomes "A;B".
                row.set("auditor", statuses.stream().map(BizProcessStatus::getParticipantName).filter(Objects::nonNull)
                        .distinct().collect(Collectors.joining(";")));
            }
        }
    }

    /**
     * 上级组织（组织视图中的父成员）的这些报表在同一期间、版本、数据类型下已提交、审批中或已审核时，返回其审批单 id；否则 null。
     */
    public Long isParentEntityInApprove(Map<String, Long> dimMembers, List<Long> templateIds, Long modelId, Long viewId) {
        // The organization is looked up in the given view by the member id stored under the Entity
        // dimension number.
        Member org = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), viewId,
                dimMembers.get(SysDimensionEnum.Entity.getNumber()));
        // A missing organization, or one with no parent, returns null without querying.
        if (org == null || IDUtils.isNull(org.getParentId())) {
            return null;
        }
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("entity", QCP.equals, org.getParentId()));
        filter.and(new QFilter("template", QCP.in, templateIds));
        filter.and(new QFilter("period", QCP.equals, dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber())));
        filter.and(new QFilter("version", QCP.equals, dimMembers.get(SysDimensionEnum.Version.getNumber())));
        filter.and(new QFilter("datatype", QCP.equals, dimMembers.get(SysDimensionEnum.DataType.getNumber())));
        // DISCARD is not in this list, so a parent whose bill was discarded does not count as in
        // approval.
        filter.and(new QFilter("approvebill.billstatus", QCP.in, new String[]{ApproveBillStatus.SUBMIT.getNumber(),
                ApproveBillStatus.APPROVING.getNumber(), ApproveBillStatus.AUDIT.getNumber()}));
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "approvebill", filter.toArray());
        return process == null ? null : process.getLong("approvebill");
    }
}
