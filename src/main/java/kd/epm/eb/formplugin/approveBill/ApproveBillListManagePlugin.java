/*
 * Lists approval bills of type eb_approvebill and lets the user submit or recall the selected
 * ones, and limits which bills a user sees by organisation read permission. A toolbar click
 * collects the selected primary keys and runs the platform submit or unsubmit01 operation on them.
 * On success it shows a notice; on failure it throws a business exception carrying the first
 * validation message. setFilter lets model managers see every row; for other users it keeps only
 * bills whose organisation they can read, folded together with the platform's data-permission
 * filters. getModelId supplies the model, first from the page cache and otherwise from the
 * selected bill.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ApproveBillListManagePlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // The list control key billlistap is also read in getModelId.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // A set drops repeated keys, so each bill is sent to the operation once.
        Set<Long> approveBillIds = new HashSet<Long>(16);
        selectedRows.forEach(e -> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));

        // 操作
        switch(itemKey) {

            // 提交
        case "btn_submit":

            doSubmit(approveBillIds);

            break;

            // 撤回
        case "btn_cancel":

            doUnSubmit(approveBillIds);

            break;

        default:
            break;

        }

    }

    private void doSubmit(Set<Long> approveBillIds) {

        OperateOption option = OperateOption.create();
        // Only submit carries the fromApprove variable; the unsubmit call in doUnSubmit passes an
        // empty option.
        option.setVariableValue("fromApprove", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", approveBillIds.toArray(), option);

        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BgApplybillListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String errorMsg = getErrorMsg(operationResult);
        // Throwing here ends the click handling, so the success notice is skipped and the message
        // from getErrorMsg reaches the user instead.
        throw new KDBizException(errorMsg);

    }

    private void doUnSubmit(Set<Long> approveBillIds) {

        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBillIds.toArray(), OperateOption.create());

        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "BgApplybillListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String errorMsg = getErrorMsg(operationResult);
        throw new KDBizException(errorMsg);

    }

    /**
     * Prefers the first error of the first validation result over the operation's general message.
     * It falls back to getMessage when there is no validation result or either list is empty.
     */
    private String getErrorMsg(OperationResult operationResult) {

        String errorMsg = operationResult.getMessage();
        ValidateResultCollection resultCollection = operationResult.getValidateResult();
        if (resultCollection != null) {
            List<ValidateResult> validateResults = resultCollection.getValidateErrors();
            if (CollectionUtils.isNotEmpty(validateResults)) {
                List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfoList)) {
                    errorMsg = errorInfoList.get(0).getMessage();
                }
            }
        }
        return errorMsg;

    }

    @Override
    public void setFilter(SetFilterEvent e) {

        Long modelId = getModelId();
        // A model manager returns before any filter is added, so the event's own data-permission
        // filters stay as they were.
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (isModelManage) {
            // 模型管理员
            return;
        }

        Set<Long> permOrgIds = new HashSet<Long>(16);
        // Each entry has the form bizModelId!orgViewId, built by getBizModelOrgGroup; for example
        // "101!202" splits into business model 101 and org view 202.
        Set<String> bizModelOrgGroup = getBizModelOrgGroup(modelId);
        if (CollectionUtils.isNotEmpty(bizModelOrgGroup)) {
            for (String bizModelOrg : bizModelOrgGroup) {
                String[] bizModelOrgArr = bizModelOrg.split("!");
                Long bizModelId = IDUtils.toLong(bizModelOrgArr[0]);
                Long orgViewId = IDUtils.toLong(bizModelOrgArr[1]);
                // Readable Entity member ids are fetched per business model and org view pair and
                // unioned, so an org readable under any pair is allowed.
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId, true);
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permOrgIds.addAll(permIds);
                }
            }
        }

        QFilter qFilter = new QFilter("eborgid.id", "in", permOrgIds);
        List<QFilter> dataPermQFilters = e.getDataPermQFilters();
        // The platform's permission filters are removed from the event and rebuilt below, so they
        // only take effect as part of the single combined filter.
        e.setDataPermQFilters(new ArrayList<QFilter>(16));
        if (CollectionUtils.isNotEmpty(dataPermQFilters)) {
            QFilter dataFilter = null;
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null) {
                    continue;
                }
                // Copies the property, operator and value of each top-level permission filter so
                // its nested conditions can be re-attached selectively.
                QFilter permFilter = new QFilter(dataPermQFilter.getProperty(), dataPermQFilter.getCP(), dataPermQFilter.getValue());
                if (dataFilter == null) {
                    dataFilter = permFilter;
                } else {
                    // Top-level permission filters are ANDed together; each copy keeps its own
                    // nested conditions.
                    dataFilter.and(permFilter);
                }
                List<QFilter.QFilterNest> qFilterNestList = dataPermQFilter.getNests(true);
                for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                    String property = qFilterNest.getFilter().getProperty();
                    if ("modelid".equals(property)) {
                        // 模型id不放入权限过滤中。
                        continue;
                    }
                    // The nested condition keeps its original AND or OR link to its parent.
                    if (qFilterNest.isAnd()) {
                        permFilter.and(qFilterNest.getFilter());
                    } else {
                        permFilter.or(qFilterNest.getFilter());
                    }
                }
            }
            if (dataFilter != null) {
                // The result is: org in readable orgs AND all rebuilt permission filters.
                qFilter.and(dataFilter);
            }
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public Long getModelId() {
        // The cached model id wins; the selected-row lookup only runs when the cache is empty.
        String modelCache = this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            if (row != null) {
                DynamicObject load = BusinessDataServiceHelper.loadSingle(
                        row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                // The whole bill is loaded only to read its model reference.
                return load.getLong("modelid.id");
            }
            // With nothing cached and no selected row the model id is 0.
            return 0L;
        } else {
            return ConvertUtils.toLong(modelCache);
        }
    }

    /**
     * 获取所有的业务模型组织视图集合。
     */
    private Set<String> getBizModelOrgGroup(Long modelId) {
        // 获取审批单中所有业务模型和组织视图
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        // Discarded bills are left out, so their business model and org view pairs add no
        // permission lookups.
        qFilter.and(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,bizmodelid.id,orgviewid.id,eborgid.id", qFilter.toArray());
        Set<String> bizModelOrgGroup = new HashSet<String>(16);
        for (DynamicObject approveBill : approveBills) {
            Long bizModelId = approveBill.getLong("bizmodelid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            // The set keeps each pair once, so setFilter queries permissions once per distinct
            // pair.
            bizModelOrgGroup.add(bizModelId + "!" + orgViewId);
        }

        return bizModelOrgGroup;

    }

}
