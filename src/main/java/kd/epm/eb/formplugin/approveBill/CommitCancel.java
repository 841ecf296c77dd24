/*
 * Recalls submitted approval bills from a report-by-scheme or task-execution form. cancelCommit
 * runs three checks in order, and each failure shows a tip and stops. There must be a positive
 * bill id, no parent organisation may already be in approval, and if the model's adjust parameter
 * forbids unsubmitting, no bill may have adjustment records. Only then does doUnsubmit run
 * unsubmit01 on eb_approvebill with options naming the bgm app and, when not opened as an approval
 * bill, marking the call as coming from a report.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class CommitCancel {

    /** 表单 */
    private IFormView formView = null;
    /** 事件插件 */
    private IFormPlugin formPlugin = null;

    /**
     * The plugin must implement IReportBySchemePlugin or IBgTaskExecutePlugin; any other type
     * fails the cast with ClassCastException.
     */
    public CommitCancel(IFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin instanceof IReportBySchemePlugin ? ((IReportBySchemePlugin) formPlugin).getView()
                : ((IBgTaskExecutePlugin) formPlugin).getView();
    }

    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        // 撤销

        Set<Long> approveBillIds = ApproveBillCommon.getApproveBillIds(bgmBill.getRptTemps());
        // A null or empty set, or one with no id above zero (for example {0}), means nothing to
        // recall.
        if (approveBillIds == null || approveBillIds.size() <= 0
                || approveBillIds.parallelStream().filter(e -> e.compareTo(0L) > 0).count() <= 0L) {
            formView
                    .showTipNotification(ResManager.loadKDString("没有需要撤销提交的单据。", "CommitCancel_02", "epm-eb-formplugin"));
            return;
        }

        // 提交权限校验，上级组织已经提交下级组织不能撤销或反审核
        if (checkParentSubmit(approveBillIds, bgmBill)) {
            formView.showTipNotification(ResManager
                    .loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business"));
            return;
        }

        // 获取调整参数，检查是否允许撤销非未提交状态的单据
        ApproveBillSubMitDim submitDims = bgmBill.getSubmitDims();
        // The adjust parameter is read per model and decides whether the adjustment-record check
        // below applies.
        AdjustParam adjustParam = CommonUtils.getAdjustParam(submitDims.getModelId());

        // 如果不允许撤销非未提交的单据，则要提前检查是否存在后续调整
        if (!adjustParam.isCanunsubmit()) {
            Set<Long> hasAdjs = AdjustRecordHelper.hasAdjustRecords(submitDims.getModelId(), approveBillIds);
            if (!hasAdjs.isEmpty()) {
                // Lists only the templates whose bill has adjustments, numbered, such as
                // "1.A；2.B。".
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03", "epm-eb-formplugin"));
                int index = 1;
                for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
                    if (!hasAdjs.contains(rptTemp.getApproveBillId())) {
                        continue;
                    }
                    // The separator goes before every item except the first.
                    if (index != 1) {
                        stringBuilder.append("；");
                    }
                    stringBuilder.append(String.format("%s.%s", index++, rptTemp.getTempName()));
                }
                stringBuilder.append("。");

                formView.showTipNotification(stringBuilder.toString());
                return;
            }
        }

        // All collected ids are passed on, including non-positive ones, once at least one positive
        // id exists.
        doUnsubmit(bgmBill, approveBillIds.toArray());
    }

    /**
     * 校验是否上级已经提交
     */
    private Boolean checkParentSubmit(Set<Long> approveBillIds, ApproveBillSubMitInfo bgmBill) {

        ApproveBillSubMitDim submitDims = bgmBill.getSubmitDims();

        Long modelId = submitDims.getModelId();
        Set<Long> tempIds = submitDims.getTempIds();
        Long viewId = submitDims.getViewId();

        // Dimension members are keyed by system dimension number: budget period, version, data
        // type and entity (the organisation).
        Map<String, Long> dimMembers = new HashMap<String, Long>(16);
        dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), submitDims.getYearPeriodId());
        dimMembers.put(SysDimensionEnum.Version.getNumber(), submitDims.getVersionId());
        dimMembers.put(SysDimensionEnum.DataType.getNumber(), submitDims.getDataTypeId());
        dimMembers.put(SysDimensionEnum.Entity.getNumber(), submitDims.getOrgId());

        // A non-null result from isParentEntityInApprove counts as a parent already in approval
        // and blocks the recall.
        return ApproveUtils.getInstance()
                .isParentEntityInApprove(dimMembers, new ArrayList<Long>(tempIds), modelId, viewId) != null;
    }

    /**
     * 撤销提交
     */
    private void doUnsubmit(ApproveBillSubMitInfo bgmBill, Object[] approveBills) {

        // cancelCommit already rules out an empty set, so this only guards direct calls.
        if (approveBills == null || approveBills.length == 0) {
            return;
        }

        // 撤回
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");

        if (!isApproveBill()) {
            // 报表提交
            op.setVariableValue("fromreport", "fromreport");
        }

        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01",
                "eb_approvebill", approveBills, op);

        if (operationResult.isSuccess()) {
            formView.showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin"));
        } else {
            // Unlike the list plugin, a failure is shown as the operation result rather than
            // thrown.
            formView.showOperationResult(operationResult);
        }

    }

    /**
     * True only when the custom parameter approveBill equals the string "1" or "2"; a non-string
     * value such as an Integer 1 never matches.
     */
    private boolean isApproveBill() {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null && ("1".equals(customParams.get("approveBill"))
                || "2".equals(customParams.get("approveBill")))) {
            return true;
        }
        return false;
    }

}
