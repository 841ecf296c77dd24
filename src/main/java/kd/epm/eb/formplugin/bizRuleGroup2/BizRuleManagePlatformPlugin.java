/*
 * Drives a rule-management page where the user picks a model and a business model, then runs
 * maintenance actions on that business model's rules from toolbar items. itemClick sends each item
 * key to one private action, logs any exception and rethrows it as KDBizException carrying only
 * the message. Selections live in data-model fields, read through getModelId and getBussModelId.
 * propertyChanged clears downstream fields when an upstream choice changes, and beforeF7Select
 * narrows each lookup to the current choices. createRuleCase reads the entry rows that
 * getRuleExecSeq writes, so the sequence must be fetched before an execution case can be built.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registers itself as the BeforeF7SelectListener of all three lookup fields, so one beforeF7Select
 * method filters the model, business model and rule lists.
 */
public class BizRuleManagePlatformPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BizRuleManagePlatformPlugin.class);

    /**
     * MODEL and BUSS_MODEL are the lookup fields that every action reads, through getModelId and
     * getBussModelId.
     */
    public static final String MODEL = "model";
    public static final String BUSS_MODEL = "bussmodel";
    public static final String RULEEXECSEQ_TOOLBARAP = "ruleexecseqtoolbarap";
    public static final String GET_RULE_EXEC_SEQ = "get_rule_exec_seq";
    public static final String CHECK_RULESCOPE = "checkrulescope";
    public static final String DEL_LOCKRULE = "dellockrule";

    /**
     * Multi-line text field that getRuleExecSeq fills with rule numbers in execution order, one
     * number per line.
     */
    public static final String RULE_EXEC_SEQ_JSON = "rule_exec_seq_json";

    /**
     * RULE_NUMBER, RULE_NAME and RULE_ID are columns of the "entryentity" grid; getRuleExecSeq
     * fills them and createRuleCase reads RULE_ID back.
     */
    public static final String RULE_NUMBER = "rulenumber";
    public static final String RULE_NAME = "rulename";
    /**
     * Multi-select rule lookup; getRuleRange reads its rows through "fbasedataid.id".
     */
    public static final String MUL_RULE = "mulrule";
    public static final String RULE_ID = "ruleid";
    public static final String GET_RULE_RANGE = "get_rule_range";
    public static final String RULE_RANGE_JSON = "rule_range_json";
    public static final String RULE_RANGE_TOOL_BAR_AP = "rulerangetoolbarap";


    /**
     * The constants from here down are item keys or field keys used by itemClick and its actions.
     */
    public static final String CREATE_RULE_CASE = "createrulecase";

    public static final String EXEC_RULE_CASE_TOOL_BAR_AP = "execrulecasetoolbarap";

    public static final String EXEC_RULE_CASE_JSON = "exec_rule_case_json";

    public static final String EXEC_RULE_CASE = "exec_rule_case";

    public static final String CHECK_CROSS_VIEW_RULE = "checkcrossviewrule";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(RULEEXECSEQ_TOOLBARAP, RULE_RANGE_TOOL_BAR_AP, EXEC_RULE_CASE_TOOL_BAR_AP);
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit bussModel = this.getControl(BUSS_MODEL);
        bussModel.addBeforeF7SelectListener(this);
        MulBasedataEdit mulRule = this.getControl(MUL_RULE);
        mulRule.addBeforeF7SelectListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case GET_RULE_EXEC_SEQ:
                try {
                    getRuleExecSeq();
                } catch (Exception e) {
                    log.error("getRuleExecSeq-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case GET_RULE_RANGE:
                try {
                    getRuleRange();
                } catch (Exception e) {
                    log.error("getRuleExecSeq-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case CREATE_RULE_CASE:
                try {
                    createRuleCase();
                } catch (Exception e) {
                    log.error("createRuleCase-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case CHECK_RULESCOPE:
                try {
                    checkRuleScope();
                } catch (Exception e) {
                    log.error("createRuleCase-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case DEL_LOCKRULE:
                try {
                    delLockRule();
                } catch (Exception e) {
                    log.error("delLockRule-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case EXEC_RULE_CASE:
                try {
                    execRuleCase();
                } catch (Exception e) {
                    log.error("execRuleCase-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case CHECK_CROSS_VIEW_RULE:
                try {
                    checkCrossViewRule();
                } catch (Exception e) {
                    log.error("checkCrossViewRule-error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            default:
        }
    }

    /**
     * Finds rule sets whose bizctrlrange equals the chosen business model, loads their row data
     * and runs the view check on each row. A rule counts as cross-view exactly when that check
     * throws. The model is resolved first, so a missing model is reported before a missing
     * business model.
     */
    private void checkCrossViewRule() {
        Long modelId = getModelId();
        long bussModelId = getBussModelId();
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset",
                "id",
                new QFilter[]{new QFilter("bizctrlrange", "=", bussModelId)});
        // Two separate empty checks show the same tip: one for no matching rule sets, one for a
        // query that finds ids but returns no row data.
        if (rules == null || rules.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。",
                            "BizRuleManagePlatformPlugin_8",
                            "epm-eb-formplugin",
                            new Object[]{}));
            return;
        }

        // One model cache is obtained and shared by the checks of all rules.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Set<Long> ruleIdSet = rules.stream().map(e1 -> e1.getLong("id")).collect(Collectors.toSet());
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdSet);
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。",
                            "BizRuleManagePlatformPlugin_8",
                            "epm-eb-formplugin",
                            new Object[]{}));
            return;
        }

        Set<String> crossViewRuleNumberSet = new HashSet<>(ruleManageRowPojoList.size());

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // 维度视图
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            try {
                RuleJsUtils.checkRuleManageRowPojoDifferentView(modelCache,
                        i,
                        dimViewMap,
                        ruleManageRowPojo);
            } catch (Exception e) {
                crossViewRuleNumberSet.add(ruleManageRowPojo.getNumberString());
            }
        }
        if (crossViewRuleNumberSet.size() > 0) {
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示",
                    "bizRuleGroupListPlugin_46",
                    "epm-eb-formplugin",
                    new Object[]{}));
            dynamicAlertPojo.setDescriptionString(ResManager.loadKDString("以下规则跨视图，请修改对应规则",
                    "BizRuleManagePlatformPlugin_10",
                    "epm-eb-formplugin",
                    new Object[]{}));
            // The set removes duplicate numbers, and its hash order, not the rule order, decides
            // the order of the lines.
            dynamicAlertPojo.setMessageString(String.join("\n", crossViewRuleNumberSet));
            dynamicAlertPojo.setOperationTypeString("know");
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
        } else {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("所选择业务模型无跨视图的规则。",
                            "BizRuleManagePlatformPlugin_9",
                            "epm-eb-formplugin",
                            new Object[]{}));
        }
    }

    /**
     * Parses the JSON text typed into EXEC_RULE_CASE_JSON into a map and passes it as the single
     * argument of the dispatched executeRuleExecCase service. The service's message is shown as
     * success or tip by its success flag; a result that is not an ApiResult shows nothing.
     */
    private void execRuleCase() {
        String paramStr = (String) this.getModel().getValue(EXEC_RULE_CASE_JSON);
        if (StringUtils.isEmpty(paramStr)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("参数为空,请检查。",
                            "RuleExecCaseService_0",
                            "epm-eb-mservice",
                            new Object[0]));
            return;

        }
        @SuppressWarnings("unchecked")
        Map<String, Object> param = JSONUtils.parse(paramStr, Map.class);
        Object result =
                DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecCaseService", "executeRuleExecCase", new Object[]{param});
        if (result instanceof ApiResult) {
            ApiResult apiResult = (ApiResult) result;
            if (apiResult.getSuccess()) {
                this.getView().showSuccessNotification(apiResult.getMessage());
            } else {
                this.getView().showTipNotification(apiResult.getMessage());
            }
        }
    }

    /**
     * Builds an execution case from the grid rows in their current order. Those rows come from
     * getRuleExecSeq, so the case follows the computed execution sequence. No rows raises an
     * exception instead of creating an empty case.
     */
    private void createRuleCase() {
        Long model = getModelId();
        Long bizModel = getBussModelId();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            throw new KDBizException(ResManager.loadKDString("无可生成执行方案的规则",
                    "RuleManagePlugin3_59",
                    "epm-eb-formplugin",
                    new Object[]{}));
        }
        // A list keeps row order and any duplicate ids; a set here would lose the sequence.
        List<Long> bizRuleIds = entryEntity.stream().map(e -> e.getLong(RULE_ID)).collect(Collectors.toList());
        RuleCaseService.getInstance().createExecCaseByOrder(bizRuleIds, model, bizModel);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("生成规则执行方案成功",
                        "BizRuleManagePlatformPlugin_6",
                        "epm-eb-formplugin",
                        new Object[]{}));
    }

    /**
     * Takes the published rules cached locally for the business model, keeps those chosen in
     * MUL_RULE and writes each one as JSON on its own line. Example: cache holds rules 1, 2, 3 and
     * the user picks 3 and 9; only rule 3 is written, and 9 is silently skipped.
     */
    private void getRuleRange() {
        long bussModelId = getBussModelId();
        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无已发布规则",
                    "BizRuleManagePlatformPlugin_3",
                    "epm-eb-formplugin",
                    new Object[]{}));
        }
        DynamicObjectCollection mulRules = (DynamicObjectCollection) this.getModel().getValue(MUL_RULE);
        if (mulRules == null || mulRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择规则",
                    "BizRuleManagePlatformPlugin_4",
                    "epm-eb-formplugin",
                    new Object[]{}));
        }
        Set<Long> mulRuleIds = mulRules.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // Lines follow cache order, not selection order. If no selected rule matches, the field is
        // set to an empty string and success is still shown.
        List<RuleDto> mulRuleDtoList = allEnableRuleDto.stream().filter(e -> mulRuleIds.contains(e.getId())).collect(Collectors.toList());
        StringBuilder stringBuilder = new StringBuilder();
        for (RuleDto ruleDto : mulRuleDtoList) {
            stringBuilder.append(JSONUtils.toString(ruleDto)).append("\n");
        }
        this.getModel().setValue(RULE_RANGE_JSON, stringBuilder.toString());
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("解析规则范围成功",
                        "BizRuleManagePlatformPlugin_5",
                        "epm-eb-formplugin",
                        new Object[]{}));
    }

    /**
     * Orders all published rules of the business model by dependency and writes the order both as
     * text and as grid rows.
     */
    private void getRuleExecSeq() {
        long bussModelId = getBussModelId();
        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无已发布规则",
                    "BizRuleManagePlatformPlugin_3",
                    "epm-eb-formplugin",
                    new Object[]{}));
        }
        // The graph is built from every published rule, not only the ones picked in MUL_RULE.
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
        List<GraphNode> sortList = Lists.newArrayList();
        // Each round appends the nodes getZeroNodes returns and removes them from the graph, so
        // later rounds see a smaller graph. The loop ends only when the graph is empty. A node
        // never comes before one taken in an earlier round, and order within a round follows the
        // set's iteration.
        while (!graph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
            sortList.addAll(zeroNodes);
            zeroNodes.forEach(graph::removeNode);
        }
        List<String> collect = sortList.stream().map(GraphNode::getNodeNumber).collect(Collectors.toList());
        this.getModel().setValue(RULE_EXEC_SEQ_JSON, StringUtils.join(collect, "\n"));

        // Old rows are deleted first, so running this again replaces the grid instead of appending
        // to it.
        this.getModel().deleteEntryData("entryentity");
        IDataModel dataModel = this.getModel();
        // Rows are filled between beginInit and endInit, then the grid is refreshed explicitly
        // with updateView so the new rows are displayed.
        dataModel.beginInit();
        for (GraphNode obj : sortList) {
            int newRowIndex = dataModel.createNewEntryRow("entryentity");
            dataModel.setValue(RULE_NUMBER, obj.getNodeNumber(), newRowIndex);
            dataModel.setValue(RULE_NAME, obj.getNodeName(), newRowIndex);
            dataModel.setValue(RULE_ID, obj.getNodeId(), newRowIndex);
        }
        dataModel.endInit();
        this.getView().updateView("entryentity");
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("获取规则执行顺序成功",
                        "BizRuleManagePlatformPlugin_2",
                        "epm-eb-formplugin",
                        new Object[]{}));

    }

    /**
     * For each business model of the chosen model, lists its rules and runs the overlap check on
     * them. Problems only surface as exceptions from that check, which itemClick rewraps. No
     * business models, or no problems, returns with no message.
     */
    private void checkRuleScope() {
        Long modelId = getModelId();
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }
        for (Long bussModelId : bizmodelIds) {
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, true, null);
            RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList, null);
        }
    }

    /**
     * Drops the lock rule of every data-lock case matching both the model and the business model,
     * then clears the business model's lock cache once. With zero cases it still clears the cache
     * and reports success.
     */
    private void delLockRule() {
        Long modelId = getModelId();
        Long bizModel = getBussModelId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("bizmodel", "=", bizModel);
        DynamicObjectCollection caseList = QueryServiceHelper.query("bgmd_datalockcase", "id", qfBuilder.toArray());
        for (DynamicObject caseObj : caseList) {
            DataLockService.getInstance().dropLockRule(caseObj.getLong("id"), bizModel, modelCache);
        }
        // 清理该业务模型整体缓存
        DataLockService.getInstance().clearCache(modelId, bizModel);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("删除多维锁定规则成功。",
                        "BizRuleManagePlatformPlugin_7",
                        "epm-eb-formplugin",
                        new Object[]{}));
    }

    /**
     * Returns a primitive id and throws a user-facing exception when no business model is chosen,
     * so callers never get null.
     */
    private long getBussModelId() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue(BUSS_MODEL);
        if (bussModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型",
                    "BizRuleManagePlatformPlugin_0",
                    "epm-eb-formplugin",
                    new Object[]{}));
        }
        return bussModel.getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String nameString = e.getProperty().getName();
        switch (nameString) {
            case MODEL:
                this.getModel().setValue(BUSS_MODEL, null);
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case BUSS_MODEL:
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case MUL_RULE:
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if (BUSS_MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Starts from filters already set on the control, or a new list if it has none, then
            // adds the model condition.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSS_MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (MUL_RULE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and(new QFilter("bizctrlrange", "=", getBussModelId()));
            qFilter.and(new QFilter("status", "=", "1"));
            // Sets the filter on the list's existing filter parameter instead of creating a new
            // one, as the business model branch does.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }


    @Override
    public Long getModelId() {
        DynamicObject model = this.getSelModel();
        if (model != null) {
            return model.getLong("id");
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系",
                "BizRuleManagePlatformPlugin_1",
                "epm-eb-formplugin",
                new Object[]{}));
    }

    /**
     * Returns null for an empty field or any value that is not a DynamicObject.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue(MODEL);
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }
}
