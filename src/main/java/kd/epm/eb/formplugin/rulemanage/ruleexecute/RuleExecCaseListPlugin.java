/*
 * Runs a list page of rule execution cases, limited to the model and business model chosen in two
 * header fields. Filtering, F7 lookups and bill opening all read those two fields, and when either
 * is empty the list shows no rows. A run passes a chain of checks: update status, an optional
 * confirm prompt or a modal range selection form, then a check for unreleased rules. After that
 * one log is created per case, the cases are updated and submitted to a remote service, and a
 * background job form is dispatched with the log ids. After a delete, the deleted case ids are
 * removed from saved execution ranges and their member references are dropped.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则执行方案列表
 *
 */
public class RuleExecCaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, CommonMethod, SetFilterListener, CreateListDataProviderListener {


    /**
     * 删除的数据
     */
    private ListSelectedRowCollection delData;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);

            // The list control sends hyperlink, filter and data provider events to this plugin,
            // and both base data fields send F7 events, so each handler below depends on this
            // registration.
            BillList billList = this.getControl("billlistap");
            billList.addHyperClickListener(this);
            billList.addSetFilterListener(this);
            billList.addCreateListDataProviderListener(this);

            BasedataEdit modelEdit = this.getControl("model");
            modelEdit.addBeforeF7SelectListener(this);

            // 业务模型
            BasedataEdit bizmodel = this.getControl("bizmodel");
            bizmodel.addBeforeF7SelectListener(this);
        } catch (Exception ex) {
            // Exceptions go to the common handler tagged with the method name and are not
            // rethrown, so a failed registration leaves the page open with fewer listeners.
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#registerListener", ex);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            Long modelId = getModelId();
            Long bizModelId = getBizModelId();
            // The filter 1 != 1 matches no row, so the list stays empty until both a model and a
            // business model are chosen, rather than showing cases across all models.
            if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }

            // Both filters apply together, so only cases belonging to this exact model and
            // business model pair are listed.
            e.getQFilters().add(new QFilter("model", "=", modelId));
            e.getQFilters().add(new QFilter("bizmodel", "=", bizModelId));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#setFilter", ex);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            // A caller may pass a JSON form of ExecuteRuleCasePojo under the class's full name. A
            // blank value means the page opened without preset context, and the header fields stay
            // empty.
            final String executeRuleCasePojoStr = ObjUtils.getString(getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));

            if (StringUtils.isBlank(executeRuleCasePojoStr)) {
                return;
            }

            final ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(executeRuleCasePojoStr, ExecuteRuleCasePojo.class);
            // The context is cached in the page cache so afterBindData can later find the case to
            // preselect. The two ids then fill the header fields that getModelId and getBizModelId
            // read for filtering.
            CacheUtils.put(getPageCache(), executeRuleCasePojo);
            getModel().setValue("model", executeRuleCasePojo.getModelIdLong());
            getModel().setValue("bizmodel", executeRuleCasePojo.getBusinessModelIdLong());

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        try {
            super.afterBindData(e);

            // Reads the context cached by afterCreateNewData. When the page was opened without one
            // it is null and no row is preselected.
            final ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(getPageCache(), ExecuteRuleCasePojo.class);
            CacheUtils.put(getPageCache(), executeRuleCasePojo);

            if (executeRuleCasePojo == null) {
                return;
            }
            final Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();

            BillList billList = this.getControl("billlistap");
            // A null or zero selected id means there is no case to highlight.
            if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
                return;
            }
            // Only rows currently loaded in the list are searched. If none has the selected id,
            // the index is null and nothing is selected.
            ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();
            if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
                return;
            }

            // The index is found by comparing primary keys as Long. For example, if case 1001 is
            // the third loaded row, index 2 is passed to selectRows.
            Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection, item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));
            if (targetIndexInteger == null) {
                return;
            }

            billList.selectRows(new int[]{targetIndexInteger});


        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterBindData", ex);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);

            final String propertyName = e.getProperty().getName();

            // Either header field feeds setFilter. Selection is cleared first so rows picked under
            // the old model are not carried into a run or a delete, and refresh then reloads with
            // the new filter.
            if ("model".equals(propertyName) || "bizmodel".equals(propertyName)) {

                BillList billList = this.getControl("billlistap");
                // 清空选中项
                billList.clearSelection();
                billList.refresh();

            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#propertyChanged", ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {
            String key = e.getProperty().getName();
            if (key.equals("model")) {
                // 体系参照过滤
                PluginUtils.setModelFilter(e, this.getView());
            } else if (key.equals("bizmodel")) {
                Long modelId = getModelId();
                // Only a null model id is checked here. The filter 1 = 0 then leaves the lookup
                // empty, so a business model can be picked only after a model.
                if (modelId == null) {
                    e.getCustomQFilters().add(new QFilter("1", "=", 0));
                    return;
                }
                // 业务模型
                e.getCustomQFilters().clear();
                e.getCustomQFilters().add(new QFilter("model", "=", modelId));
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeF7Select", ex);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            // bar_exec starts the run checks and bar_log opens the log list. Any other item is
            // handled by the parent only.
            switch (evt.getItemKey()) {
                case "bar_exec"://执行规则
                    showRuleCaseExecRangeSelForm();
                    break;
                case "bar_log":
                    openLogPage();
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#itemClick", e);
        }
    }


    /**
     * Starts a run from the list selection. Selected cases are loaded in full to read
     * updatestatus. Any case that is staging, updating or failed to update blocks the run. Any
     * case awaiting update raises a Yes/No prompt, which continues in confirmCallBack. Otherwise
     * the modal range selection form opens.
     */
    private void showRuleCaseExecRangeSelForm() {
        BillList billList = this.getControl("billlistap");
        Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
        if (billListPk == null || billListPk.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_41", "epm-eb-formplugin"));
            return;
        }
        DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
        //校验状态：暂存中、更新中、更新失败状态 不允许执行
        Optional<CaseUpdateStatusEnum> statusEnumOptional = Arrays.stream(dojColl)
                .map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                .filter(status -> CaseUpdateStatusEnum.STAGING == status || CaseUpdateStatusEnum.UPDATE_ING == status || CaseUpdateStatusEnum.UPDATE_FAIL == status)
                .findAny();
        // The blocking check runs before the awaiting-update check, so it wins. If one row is
        // staging and another awaits update, only the blocking tip is shown and no prompt appears.
        if (statusEnumOptional.isPresent()) {
            getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_42", "epm-eb-formplugin"));
            return;
        }
        //校验状态：待更新 提交时提示
        Optional<CaseUpdateStatusEnum> statusEnumOptional2 = Arrays.stream(dojColl)
                .map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                .filter(status -> CaseUpdateStatusEnum.UPDATE_WAIT == status)
                .findAny();
        if (statusEnumOptional2.isPresent()) {
            // The callback id barExec is the one confirmCallBack matches. Answering Yes runs
            // execCase on the selection directly, without the range selection form.
            getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_22", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("barExec", this));
            return;
        }
        FormShowParameter showP = new FormShowParameter();
        showP.setFormId("eb_rulecaseexecrange_sel");
        showP.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the form id, which closedCallBack compares against to know the
        // range form has closed.
        showP.setCloseCallBack(new CloseCallBack(this, "eb_rulecaseexecrange_sel"));
        showP.setCustomParam("model", getModelId());
        showP.setCustomParam("bizModel", getBizModelId());
        // Keys are converted to Long and serialized to a Base64 string so the list fits in a
        // custom parameter.
        List<Long> ruleCaseIds = Arrays.stream(billListPk).map(IDUtils::toLong).collect(Collectors.toList());
        showP.setCustomParam("ruleCaseIds", SerializationUtils.serializeToBase64(ruleCaseIds));
        getView().showForm(showP);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A closed range form with no return data does nothing. Otherwise the return data is read
        // as a JSON list of case ids.
        if (closedCallBackEvent.getActionId().equals("eb_rulecaseexecrange_sel") && closedCallBackEvent.getReturnData() != null) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            List<String> caseIds = SerializationUtils.fromJsonString(returnData, List.class);
            // The cases to run come from the ids returned by the range form, not from the current
            // list selection.
            DynamicObject[] dojColl = BusinessDataServiceHelper.load(caseIds.toArray(), EntityMetadataCache.getDataEntityType("eb_ruleexeccase"));
            execCase(dojColl);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            String callBackId = event.getCallBackId();
            if (!"barExec".equals(callBackId)) {
                return;
            }
            MessageBoxResult result = event.getResult();
            getPageCache().remove("dataChange");
            // The dataChange cache entry is removed whatever the answer is. Only Yes goes on to
            // run.
            if (!MessageBoxResult.Yes.equals(result)) {
                return;
            }
            BillList billList = this.getControl("billlistap");
            // The selection is read again when the prompt closes. Those rows then go straight to
            // execCase.
            Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
            if (billListPk == null || billListPk.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_41", "epm-eb-formplugin"));
                return;
            }
            DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
            execCase(dojColl);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#confirmCallBack", e);
        }
    }

    /**
     * 执行方案
     */
    private void execCase(DynamicObject[] dojColl) {
        //方案下的业务规则是否发布
        Map<String, Set<String>> unReleaseRuleMap = new LinkedHashMap<>(16);
        // Only RULE-type cases that do not allow disabling are checked, and only rule rows whose
        // status is false are collected. For example, case C01 with released R1 and unreleased R2
        // gives the entry C01 -> [R2].
        for (DynamicObject _doj : dojColl) {
            RuleCase ruleCase = RuleCase.of(_doj, true);
            if (!RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType()) || ruleCase.getAllowDisable()) {
                continue;
            }
            List<RuleRow> rowList = ruleCase.getRowList();
            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            Set<String> unReleaseRules = rowList.stream()
                    .filter(e -> !e.getRuleDto().getStatus())
                    .map(e -> e.getRuleDto().getNumber())
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(unReleaseRules)) {
                continue;
            }
            // One set is kept per case number, so rules repeated across rows are listed once. The
            // linked map keeps cases in load order for the message.
            Set<String> unReleaseRuleSet = unReleaseRuleMap.computeIfAbsent(ruleCase.getCaseNumber(), k -> new LinkedHashSet<>(16));
            unReleaseRuleSet.addAll(unReleaseRules);
        }
        // Any unreleased rule stops the whole run before any log is created. The message has one
        // line per case, joined by newlines.
        if (!unReleaseRuleMap.isEmpty()) {
            List<String> tipNotificationStringList = new ArrayList<>(16);
            unReleaseRuleMap.forEach((caseNum, unReleaseRules) -> {
                tipNotificationStringList.add(ResManager.loadResFormat("规则执行方案：%1，未发布的业务规则：%2", "bizRuleGroupListPlugin_45", "epm-eb-formplugin", caseNum, StringUtils.join(unReleaseRules, ",")));
            });
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示", "bizRuleGroupListPlugin_46", "epm-eb-formplugin"));
            dynamicAlertPojo.setDescriptionString(ResManager.loadKDString("规则执行方案中存在未发布的业务规则，无法执行", "bizRuleGroupListPlugin_47", "epm-eb-formplugin"));
            dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
            dynamicAlertPojo.setOperationTypeString("know");
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
            return;
        }
        //创建日志
        Long modelId = getModelId();
        // A log is created for every case before any update, so logIds.get(i) belongs to
        // dojColl[i] by position.
        List<Long> logIds = new LinkedList<>();
        for (DynamicObject doj : dojColl) {
            Long jobLog = RuleExecLogService.getInstance().createJobLog(modelId, doj.getString("number") + "-" + doj.getString("name"));
            logIds.add(jobLog);
        }
        List<Long> successSubmitLogIds = new LinkedList<>();
        List<RuleCaseExecContext> ruleCaseExecContexts = Lists.newArrayList();
        for (int i = 0; i < dojColl.length; i++) {
            Long logId = logIds.get(i);
            DynamicObject doj = dojColl[i];
            try {
                // Each case is refreshed through updateCaseEntity before it is wrapped. If one
                // case fails, its log is marked failed and a tip is shown, and the loop goes on
                // with the rest.
                DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(doj);
                RuleCase ruleCase = RuleCase.of(_doj, true);
                ruleCaseExecContexts.add(new RuleCaseExecContext(ruleCase, logId));
                successSubmitLogIds.add(logId);
                //记录业务日志
                writeLog("executeScheme", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"), new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]成功。", "BizRuleGroupListPlugin2_59", "epm-eb-formplugin"), new String[]{doj.getString("number"), doj.getString("name")});
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", doj.getString("number")));
                RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
                //记录业务日志
                writeLog("executeScheme", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"), new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]失败。", "BizRuleGroupListPlugin2_60", "epm-eb-formplugin"), new String[]{doj.getString("number"), doj.getString("name")});
            }
        }
        //提交任务
        if (!successSubmitLogIds.isEmpty()) {
            // The remote service runs only when at least one case succeeded. Its app id is
            // resolved through ParamServiceHelper from BCS_SERVICE_APPID, with "eb" as the second
            // argument.
            final String appId = "eb";
            String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
            // All successful contexts are sent in one call. The job form then tracks only the logs
            // of those cases, not the failed ones.
            DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecCaseService", "submitRuleCase", new Object[]{ruleCaseExecContexts});
            JobInfo jobInfo = createJobInfo(successSubmitLogIds);
            JobFormInfo jobFormInfo = createJobFormInfo(jobInfo);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    /**
     * 后台任务form
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        // The form can run in the background, and its timeout is 60 * 60 = 3600. Its close
        // callback is jobClose, but closedCallBack here acts only on the range form id, so for
        // jobClose only the parent handler runs.
        final JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);

        String caption = ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin");

        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(60 * 60);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }


    /**
     * job参数
     */
    private JobInfo createJobInfo(List<Long> logIdList) {
        // Builds a real-time job that runs JobExecRuleTask as the current user, with stop allowed
        // and notices on success and failure. Its timeout and execute time are both 60 * 60.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask");
        String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(60 * 60);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(60 * 60);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);

        // Custom parameters tell the task which page started it. Note that pageId and parentPageId
        // hold the same page id. logId is a JSON array of the tracked logs, for example [101,102].
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pageId", getView().getPageId());
        customParams.put("appId", getView().getFormShowParameter().getServiceAppId());
        final FormConfig formConfig = getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", getView().getFormShowParameter().getRootPageId());
        customParams.put("logId", JsonUtils.getJsonString(logIdList));
        jobInfo.setParams(customParams);

        return jobInfo;
    }


    /**
     * Opens the execution log list in a new main tab. Only the model id is passed, as the custom
     * parameter modelId.
     */
    public void openLogPage() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("eb_ruleexeccaselog");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志列表", "bizRuleGroupListPlugin_43", "epm-eb-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            // The selection is captured before every operation, not only delete. afterDoOperation
            // treats a non-null value as the sign that rows were selected.
            delData = args.getListSelectedData();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeDoOperation", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            // 刪除后：只处理删除成功的方案
            String opType = ((FormOperate) args.getSource()).getType();
            if (opType.equals("delete") && delData != null) {
                Object[] primaryKeyValues = args.getOperationResult().getSuccessPkIds().toArray();
                if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                    String selectProperties = "ruleexeccaseids";
                    DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load(
                            "eb_rulecaseexecrange",
                            selectProperties,
                            new QFilter("ruleexeccaseids.fbasedataid_id", "in", primaryKeyValues).toArray());

                    if (ruleCaseSelRanges != null && ruleCaseSelRanges.length > 0) {
                        // Keys are cast to Long, so case keys must be Long for the contains check
                        // against fbasedataid_id to match.
                        Set<Long> ids = Arrays.stream(primaryKeyValues)
                                .map(x -> (Long) x)
                                .collect(Collectors.toSet());

                        for (DynamicObject ruleCaseSelRange : ruleCaseSelRanges) {
                            DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection("ruleexeccaseids");
                            ruleExecCaseIds.removeIf(e -> ids.contains(e.getLong("fbasedataid_id")));

                        }
                        SaveServiceHelper.save(ruleCaseSelRanges);
                    }
                }
            }
            // This branch tests whether the source is a Delete instance rather than the type
            // string. It removes member quote records of the RuleCase resource type for the
            // successfully deleted ids.
            if (args.getSource() instanceof Delete && delData != null) {
                List<Object> ids = args.getOperationResult().getSuccessPkIds();
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                        new Object[]{MemberQuoteResourceEnum.RuleCase.getType(), ids});
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterDoOperation", e);
        }
    }

    /**
     * Checks run before a case bill opens. A missing model or business model cancels with a tip. A
     * case whose stored status is updating also cancels, so it cannot be edited during an update.
     */
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        try {
            BillShowParameter billShowParameter = args.getParameter();

            // Only base show parameters are handled. Any other parameter type opens with no
            // checks.
            if (!(billShowParameter instanceof BaseShowParameter)) {
                return;
            }
            Long modelId = getModelId();

            final Long bizModelId = getBizModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbShareDimensionList2Plugin_0", "epm-eb-formplugin"));
                args.setCancel(true);
            } else if (IDUtils.isEmptyLong(bizModelId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DiffAnalyzeSchemeListPlugin_15", "epm-eb-formplugin"));
                args.setCancel(true);
            }

            // Both ids are handed to the bill form under the keys modelId and bizmodelid.
            billShowParameter.setCustomParam("modelId", modelId);
            billShowParameter.setCustomParam("bizmodelid", getBizModelId());
            final Object pkId = billShowParameter.getPkId();
            DynamicObject doj = QueryServiceHelper.queryOne("eb_ruleexeccase", "updatestatus", new QFilter("id", "=", pkId).toArray());
            // No row is found when no stored case has this key. In that case, as with any status
            // other than updating, the bill opens.
            if (doj == null || !CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(doj.getString("updatestatus"))) {
                return;
            }
            getView().showTipNotification(ResManager.loadKDString("方案更新中，请更新完后再编辑。", "EbShareDimensionList2Plugin_3", "epm-eb-formplugin"));
            args.setCancel(true);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeShowBill", e);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);

    }

    @Override
    public Long getModelId() {
        // Returns the id of the chosen model, or null when the field is empty. Callers treat null
        // or empty as "not chosen".
        return (Long) this.getValue("model", "id");
    }

    public Long getBizModelId() {
        return (Long) this.getValue("bizmodel", "id");
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        try {
            // Wraps the default provider. After each page of rows loads, RANGE-type rows with
            // allowdisable true are set to false in the returned rows and in t_eb_ruleexeccase.
            // For example, with rows 5 (RANGE, true) and 6 (RULE, true), only row 5 changes, with
            // parameters ["0", 5].
            e.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection allRows = super.getData(start, limit);
                    List<Object[]> updateParameters = new ArrayList<>(16);
                    allRows.forEach(row -> {
                        String type = row.getString("type");
                        if (RuleExecCaseTypeEnum.RANGE.getCode().equals(type)) {
                            boolean allowDisable = row.getBoolean("allowdisable");
                            if (allowDisable) {
                                //业务执行范围（是否禁用：既能禁用，又能启用）
                                row.set("allowdisable", false);
                                updateParameters.add(new Object[]{"0", row.getLong("id")});
                            }
                        }
                    });
                    // The batch update on the epm route runs only when at least one row was
                    // changed on this page.
                    if (!updateParameters.isEmpty()) {
                        DB.executeBatch(BgBaseConstant.epm, "update t_eb_ruleexeccase set fallowdisable = ? where fid = ?", updateParameters);
                    }
                    return allRows;
                }
            });
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#createListDataProvider", ex);
        }
    }
}
