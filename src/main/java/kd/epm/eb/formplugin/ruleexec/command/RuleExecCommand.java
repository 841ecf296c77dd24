/*
 * Runs one rule case as a background task and records its progress and outcome in the case
 * execution log. The case status must allow execution before anything runs. Each rule row then
 * runs in order, and every rule moves through the same steps: range analysis, a choice between
 * clearing data, multidimensional calculation and algo engine calculation, then paging of the
 * range. After the rows, dependent rules gathered in allRefOffsetRule run in graph order. The
 * detailLog buffer, allRefOffsetRule and the cancel counter judgeTime are state shared across
 * these methods, and setRuleCase and setTaskLogId must be called before doExecute.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 规则方案执行命令
 */
@SuppressWarnings("Duplicates")
public class RuleExecCommand extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleExecCommand.class);

    /**
     * The case whose rows are executed; doExecute returns without doing anything while it is null.
     */
    protected RuleCase ruleCase;

    /**
     * Main execution log id. Status updates, progress, the detail log rows and every cancellation
     * check are keyed on it.
     */
    protected Long taskLogId;

    /**
     * Log id of an earlier run of the case, used by doExecute() to skip rules that earlier run
     * already finished.
     */
    protected Long continueLogId;

    /**
     * When true, the multidimensional path always asks for changed cells, and changed cells from
     * published rules are pushed to the dependency chain even if the case-level parameter is off.
     */
    protected Boolean releaseRulePushExecution = false;

    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }


    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    public void setContinueLogId(Long continueLogId) {
        this.continueLogId = continueLogId;
    }

    public Boolean getReleaseRulePushExecution() {
        return releaseRulePushExecution;
    }

    public void setReleaseRulePushExecution(Boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }


    /**
     * One buffer is reused for every rule. executeOneRule clears it first, so each detail log row
     * only holds the text of its own rule.
     */
    private StringBuilder detailLog = new StringBuilder();

    /**
     * The scheduler entry point has an empty body; the case only runs when doExecute is called.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }

    /**
     * Resumes from continueLogId; when it is null, every row of the case runs.
     */
    public void doExecute() {
        doExecute(continueLogId);
    }

    /**
     * 执行当前规则方案,需要支持断点续算
     *
     * @param caseLogId 上次执行的方案日志ID，其中已执行的规则会被跳过
     */
    public void doExecute(Long caseLogId) {
        // Both values are needed because every later step writes to the task log. Without them
        // nothing is logged and no status changes.
        if (ruleCase == null || taskLogId == null) {
            return;
        }

        try {
            // Checked before the status is set to in-progress, so a task cancelled while queued
            // ends in the cancel branch with EXEC_CANCEL_END.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            log.info("--execute updateExecuteFileStatus");
            this.updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());

            log.info("--execute judgeCaseUpdate");
            // Only a case that was never updated (NONE) or has finished updating (UPDATE_END) may
            // run. Any other status throws, and the catch below stores the status name as the
            // failure message.
            if (!(ruleCase.getStatus() == CaseUpdateStatusEnum.NONE || ruleCase.getStatus() == CaseUpdateStatusEnum.UPDATE_END)) {
                throw new RuleCaseUpdateStatusException(
                        ruleCase.getStatus().getName());
            }
            log.info("--execute execCase");
            execCase(caseLogId);
            log.info("--execute execCase end");
            // 再次判定提前终止
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            // The id is copied into a local so the pool thread uses the value current now. The
            // success status is written asynchronously, so doExecute can return before EXEC_END is
            // stored.
            Long logId = taskLogId;
            EpmThreadPools.CommPools.execute(() -> this.updateExecLogStatus(logId,
                    ResManager.loadKDString("执行成功", "RuleCase_27",
                            "epm-eb-formplugin"), ReportRuleExecStatusEnum.EXEC_END.getCode()));


        } catch (RuleCaseExecCancelException executeCancelException) {
            log.info("--execute executeCancelException");
            log.error(executeCancelException);
            // A cancel raised anywhere in execCase, including between pages, ends here, and no
            // message is stored.
            this.updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
        } catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
            log.info("--execute cancel ruleCase's status is " + ruleCase.getStatus().getName());
            log.error(ruleCaseUpdateStatusException);
            this.updateExecLogStatus(taskLogId, ResManager.loadResFormat("规则方案状态为%1，不允许执行。","RuleCase_28",
                    "epm-eb-formplugin",ruleCase.getStatus().getName()),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());

        } catch (Exception e) {
            log.info("--execute error");
            log.error(e);
            // Any other failure stores its stack trace, cut to its first 2000 characters, as the
            // log message.
            this.updateExecLogStatus(taskLogId, StringUtils.substring(ExceptionUtils.getStackTrace(e),0,2000),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        }
    }


    /**
     * Ids of rules to recalculate after the rows, as strings. executeOneRule fills it from the
     * offset successor map. The size is also part of the progress denominator.
     */
    private Set<String> allRefOffsetRule = new HashSet<>(16);

    public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
        this.allRefOffsetRule = allRefOffsetRule;
    }

    /**
     * 准备执行上下文，按顺序执行方案中的规则，再补算依赖的关联规则
     */
    private void execCase(Long caseLogId) {
        allRefOffsetRule = new HashSet<>(16); // 本方案的补算规则，命令被多个方案复用时不带上一方案的
        //校验是否存在未发布的规则

        List<RuleRow> rowList = ruleCase.getRowList();
        // Only RULE type cases are checked. A row whose rule status is false is treated as
        // unpublished and stops the whole case unless the case allows disabled rules.
        if (RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType())) {
            if (!ruleCase.getAllowDisable() && rowList.stream().anyMatch(e -> !e.getRuleDto().getStatus())) {
                throw new KDBizException(ResManager.loadKDString("存在未发布的业务规则", "RuleCase_74",
                        "epm-eb-formplugin"));
            }
        }
        // 规则相关缓存

        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
        // Maps a rule id (as a string) to the ids of rules that must be recalculated after it
        // runs.
        Map<String, Set<String>> offSuccessorMap = context.getOffSuccessorMap();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
        // 规则使用的变量取值
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());

        // Data lock checker for the business model, built once and shared by every rule through
        // the context.
        IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(ruleCase.getModelId(), ruleCase.getBizModelId());

        // Parameters are read fresh from the model on each run, so a change takes effect from the
        // next execution.
        ExecuteRuleConfig execConfig = getConfig(ruleCase.getModelId());
        Set<String> logExecutedRules = Sets.newHashSet();

        // Resume support: rules of the earlier log whose detail row reached EXEC_END are collected
        // by rule number and skipped below.
        if (caseLogId != null) {
            QFilter filter = new QFilter("mainlog", "=", caseLogId).and("status", "=", DetailRuleExecStatusEnum.EXEC_END.getCode());
            DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill", "bizrule", filter.toArray());
            logExecutedRules = logDets.stream()
                    .map(e -> e.getString("bizrule"))
                    .collect(Collectors.toSet());
        }

        // One context carries the caches, variable values, lock checker and config to every rule
        // of this run.
        RuleExecContext ruleExecContext = new RuleExecContext(modelCache, viewMap, memberPropCache, varValues, checker, execConfig, offSuccessorMap);

        ruleExecContext.setSelExecRange(ruleCase.getSelExecRange());
        ruleExecContext.setSelLeafExecRange(ruleCase.getSelLeafExecRange());


        // 1-based position used for detail log ordering and progress. Offset rules continue the
        // same numbering after the rows.
        int index = 1;
        for (RuleRow ruleRow : rowList) {
            // A skipped rule still gets a detail row marked finished with empty text, so the new
            // log lists every row. Skipped rows do not update the progress ratio.
            if (logExecutedRules.contains(ruleRow.getRuleDto().getNumber())) {
                log.info("--跳过规则：" + ruleRow.getRuleDto().getNumber());
                detailLog.setLength(0);
                Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
                RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
                index++;
                continue;
            }
            // Any exception except a range skip propagates from here, so remaining rows and the
            // offset phase do not run.
            executeOneRule(ruleRow, index, ruleExecContext);
            index++;
        }

        // 补算依赖的上下游关联规则

        if (!allRefOffsetRule.isEmpty()) {
            // Offset phase: only rules reached through published rules' successor ids get here,
            // whether or not they are rows of the case.
            log.info("--execute offsetRule");
            List<RuleDto> ruleDtoList = context.getRuleDtoList();
            // Collectors.toMap throws IllegalStateException if two cached rules share an id.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            // The full rule dependency graph of the business model; only the collected ids are
            // kept from it.
            MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleCase.getBizModelId());

            Set<GraphNode> nodeSet = new HashSet<>(16);
            for (String ruleId : allRefOffsetRule) {
                // GraphNode is built from the id with an empty second argument. Guava's
                // inducedSubgraph throws IllegalArgumentException for a node that is not in the
                // graph, so each id must match a node of totalGraph.
                nodeSet.add(new GraphNode(Long.parseLong(ruleId), ""));
            }
            MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
            // Each round runs the nodes that getZeroNodes returns and removes them, so the next
            // round sees only what is left. The loop ends when the subgraph is empty. Ids added to
            // allRefOffsetRule during this phase only change the progress denominator; the
            // subgraph is already fixed.
            while (!childGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
                for (GraphNode zeroNode : zeroNodes) {
                    RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
                    // Both flags are set on the shared context and config, so every offset rule
                    // collects its changed cells and pushes them to the dependency chain.
                    ruleExecContext.getExecConfig().setCollectResult(true);
                    ruleExecContext.setPushRuleExecution(true);
                    executeOneRule(new RuleRow(ruleDto), index, ruleExecContext);
                    index++;
                    childGraph.removeNode(zeroNode);
                }

            }

        }

    }


    /**
     * Runs one rule. It creates its detail log row, narrows the execution range in three steps,
     * then clears, computes in the multidimensional store or computes in the algo engine. A range
     * skip ends as finished; any other error marks the row failed and is rethrown.
     */
    private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext) {

        // Clears the previous rule's text so this rule's detail row starts fresh.
        detailLog.setLength(0);

        detailLog.append(ResManager.loadResFormat("当前执行规则“%1”,采集变动数据参数“%2”。",
                "RuleCase_65", "epm-eb-formplugin", ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()));
        // The detail row is created before any work, so a failure later on still has a row to
        // mark.
        Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());

        RuleDto ruleDto = ruleRow.getRuleDto();

        try {
            //主维度成员为占用、执行成员时跳过当前规则
            if (ruleDto.isLeftMainMemContainCtControl()) {

                // Thrown as a range skip, so the catch below marks the rule finished and the case
                // goes on.
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的主维度成员是变动类型的占用、执行成员，跳过当前规则。", "RuleCase_71",
                        "epm-eb-formplugin", ruleDto.getNumber()));
            }

            //此规则的上游规则可能不在规则列表中，但是系统执行后需要把依赖了此的规则补上
            Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId() + "");
            if (offRefRule != null && !offRefRule.isEmpty() && ruleDto.getStatus()) {
                allRefOffsetRule.addAll(offRefRule);
            }


            // 执行范围
            Long dataSetId = ruleDto.getDataSetId();

            // A range already filled on the row is used as is; otherwise it is built from the
            // row's member conditions.
            Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();

            // A row with no conditions gives an empty map, so analyzeRealExecRange falls back to
            // the rule's own members.
            if (fillExecRange == null) {
                fillExecRange = analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(),
                        ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
            }

            //第一次分析，取交集
            Map<String, Set<String>> realExecRange = analyzeRealExecRange(ruleDto, fillExecRange, ruleExecContext.getViewMap(), ruleExecContext.getModelCache());

            // Then the page selection is applied, and filterScope keeps only leaf members when the
            // metric aggregates. Each of the three steps may throw RuleRangeNoLeafException, which
            // skips the rule instead of failing it.
            realExecRange = filterSelRangeAndRealExecRange(ruleDto, realExecRange, ruleExecContext.getModelCache(), ruleExecContext.getSelExecRange(), ruleExecContext.getSelLeafExecRange());

            //筛选范围 去除其他存在非明细维度的交集
            realExecRange = filterScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());

            // The final range is written to the detail text and stored on the detail row before
            // any calculation starts.
            appendDetailLog(ResManager.loadResFormat("规则：%1的执行范围：%2。",
                    "RuleCase_29",
                    "epm-eb-formplugin",
                    ruleDto.getNumber(), realExecRange));


            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);

            //如果右式为null或0则删除数据
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            // The cast assumes the formula's top-level expression is a binary left = right
            // expression. Any other shape raises a ClassCastException, which is caught below as a
            // rule failure.
            parse2RPN.parse();
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            // A right side of literal null or 0 means the left cells are deleted page by page
            // instead of calculated.
            if (analyzeRightIsNull(binaryExpr.getRight())) {
                appendDetailLog(ResManager.loadResFormat("右等式为null或0，删除数据。",
                        "RuleCase_43",
                        "epm-eb-formplugin"));

                // hasNumber is passed as false, so with page type 2 a large clearing range may
                // still be reduced by optimizeByEntity first.
                Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, binaryExpr, true, false);
                int pageCnt = 0;
                while (pagesIte.hasNext()) {
                    pageCnt++;
                    Map<String, Set<String>> page = pagesIte.next();
                    doClearData(ruleExecContext.getModelCache(), page, ruleDto);

                }
                appendDetailLog(ResManager.loadResFormat("分页数：%1。",
                        "RuleCase_35",
                        "epm-eb-formplugin", pageCnt));
                log.info("多维计算分页数：" + pageCnt);
            } else {
                // 右式含实数时校验执行范围笛卡尔积

                int rightCheckCart = ruleExecContext.getExecConfig().getRightCheckCart();
                // A BG044 value of 0 turns the Cartesian-product check off.
                boolean rightCheckFlag = true;
                if (rightCheckCart == 0) {
                    rightCheckFlag = false;
                }
                boolean hasNumber = analyzeRightHasNumber(binaryExpr);
                // Example: with a limit of 100000 and a range of 10 orgs × 12 periods × 1000
                // accounts = 120000, a right side holding a number throws. The rule is marked
                // failed and the case stops.
                if (hasNumber
                        && rightCheckFlag
                        && (calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0)) {
                    throw new TooMuchNumberException(
                            ResManager.loadResFormat("规则：%1右式含有实数，执行范围笛卡尔积%2，超过允许大小%3，执行该规则会对数据库与系统后续运维造成很大影响，请优化。"
                                    , "RuleCase_30", "epm-eb-formplugin",
                                    ruleDto.getNumber(), calcDescartes(realExecRange), rightCheckCart));
                }
                // Decides between the multidimensional store and the algo engine. Any other result
                // runs nothing, but the rule is still logged as completed.
                CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto);
                BigInteger descartes = calcDescartes(realExecRange);

                // The multidimensional path. The range is split into template-based ranges only
                // when it exceeds CHECKRANGE and template scope is on.
                if (CheckResult.OlapCalc == checkRes) {
                    appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算",
                            "RuleCase_66",
                            "epm-eb-formplugin"));
                    // 可能分页后执行
                    List<Map<String, Set<String>>> optList = new ArrayList<>(10);
                    // Example: a range of 2,000,000 combinations is above the 1,000,000 threshold,
                    // so template-linked ranges are used when BG072 is enabled.
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(ruleCase.getModelId(), Collections.singleton(ruleDto.getId()));
                            optList = RuleOptimizeUtil.getTemplateOptMap(templateMap, ruleDto, realExecRange, ruleExecContext.getTemplateModelMap(), ruleExecContext.getModelCache());
                            // No template is linked to the rule, so the whole range is calculated
                            // unsplit.
                            if (optList.isEmpty()) {
                                optList.add(realExecRange);
                                appendDetailLog(ResManager.loadResFormat("规则没关联到模版,计算原范围",
                                        "RuleCase_85",
                                        "epm-eb-formplugin"));
                            }
                        } else {
                            optList.add(realExecRange);
                        }

                    } else {
                        optList.add(realExecRange);
                    }
                    for (Map<String, Set<String>> optMap : optList) {
                        // hasNumber is forwarded so that a right side with a number skips the
                        // entity optimisation inside getPages.
                        Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, optMap, binaryExpr, false, hasNumber);

                        while (pagesIte.hasNext()) {
                            Map<String, Set<String>> sub = pagesIte.next();
                            AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId,
                                    sub, Collections.singletonList(ruleDto));
                            CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                            // Changed cells are only returned when collection is on or release
                            // push is set, because they are needed for logging or for the push.
                            calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
                            if (releaseRulePushExecution) {
                                calcBizTemplate.setReturnChangeData(true);
                            }
                            List<BGCell> changeCells = calcBizTemplate.doService(request);
                            // Pushing happens per page, so later pages may run while dependants of
                            // earlier pages are already being recalculated.
                            handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext, ruleDto.getStatus());
                            // Page number 0 selects the summary format without page numbering;
                            // that format logs the count even when no cell changed.
                            appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), 0, changeCells);
                            // Checks for cancellation on every second page.
                            judgeTaskCancel();
                        }
                    }

                } else if (CheckResult.AlgoCalc == checkRes) {
                    appendDetailLog(ResManager.loadResFormat("规则为复杂规则或部分数据被锁定，传给algo引擎计算，笛卡尔积%1。",
                            "RuleCase_32",
                            "epm-eb-formplugin", descartes.toString()));

                    // Each triple is a range, the dimensions handled as row relations, and the
                    // relation rows.
                    List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(1);

                    // Unlike the multidimensional path, optimisation is skipped when the right
                    // side holds a number, even with template scope on.
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber) {
                        appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。",
                                "RuleCase_33",
                                "epm-eb-formplugin", CHECKRANGE));
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(ruleCase.getModelId(), Collections.singleton(ruleDto.getId()));
                            olapRelationList = RuleOptimizeUtil.getTemplateRowRelation(templateMap, ruleDto, realExecRange,
                                    null, ruleExecContext.getTemplateModelMap(), ruleExecContext.getModelCache());
                            appendDetailLog(ResManager.loadResFormat("优化后执行集合如下：%1。",
                                    "RuleCase_34",
                                    "epm-eb-formplugin", JSON.toJSONString(olapRelationList.stream().map(Triple::getLeft).collect(Collectors.toList()))));
                        } else {
                            // Without template scope, one relation page is derived from the range,
                            // bounded by the per-rule maximum execution time.
                            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(realExecRange, ruleDto,
                                    ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime());
                            olapRelationList.add(olapRelation);
                            appendDetailLog(ResManager.loadResFormat("优化后执行集合如下：%1。",
                                    "RuleCase_34",
                                    "epm-eb-formplugin", olapRelation.getLeft()));
                        }

                    } else {
                        // Without optimisation the whole range is one entry with no relation data,
                        // so pageExec counts its full Cartesian product against the limit.
                        olapRelationList.add(Triple.of(realExecRange, null, null));
                    }
                    // Each entry is checked against the calculation limit, calculated, saved and
                    // pushed in order.
                    pageExec(ruleExecContext, ruleDto, dataSetId, olapRelationList);
                }
            }


            appendDetailLog(ResManager.loadResFormat("规则：%1执行完成。",
                    "RuleCase_36",
                    "epm-eb-formplugin", ruleDto.getNumber()));

            // Reached only when every page finished; marks the detail row complete with the
            // collected text.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (RuleRangeNoLeafException e) {
            // A range skip: the reason is kept, the row is marked finished rather than failed, and
            // the case continues with the next rule.
            appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
            //skip
        } catch (TooMuchNumberException e) {
            // The oversize range is recorded as a failure and rethrown, which fails the whole case
            // in doExecute.
            appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } catch (Exception e) {
            // Any other error also fails the row and is rethrown, stopping the remaining rows and
            // the offset phase.
            appendDetailLog(ResManager.loadResFormat("规则：%1执行出错，%2。",
                    "RuleCase_37",
                    "epm-eb-formplugin",
                    ruleDto.getNumber(), ThrowableHelper.getMessage(e)));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } finally {
            // Runs even when the rule threw. The denominator grows as offset ids are added, so the
            // ratio can stall or drop. Example: 4 rows, row 2 done gives 2/4 = 50%; if row 3 adds
            // 2 offset ids it gives 3/6 = 50%. After this block, a normal return checks for
            // cancellation once more before the next rule.
            String process = getRatio(Math.min(index, ruleCase.getRowList().size() + allRefOffsetRule.size()), ruleCase.getRowList().size() + allRefOffsetRule.size());
            Long logId = taskLogId;
            EpmThreadPools.CommPools.execute(() -> RuleExecLogService.getInstance().updateExecLogProgress(logId, process));
        }

        // 判定定时任务是否被取消，如果取消则循环结束
        RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);

    }

    /**
     * 执行范围筛选
     * 执行范围   = 规则范围 交 （页面选择范围 或者页面选择末级范围）
     *
     * @param ruleDto
     * @param realExecRange
     * @param modelCache
     * @param selExecRange     页面选择的执行范围
     * @param selLeafExecRange 页面选择的末级范围
     * @return 筛选后的执行范围
     */
    public Map<String, Set<String>> filterSelRangeAndRealExecRange(RuleDto ruleDto, Map<String, Set<String>> realExecRange, IModelCacheHelper modelCache,
                                                                   Map<String, Set<String>> selExecRange, Map<String, Set<String>> selLeafExecRange) {

        // Example: the rule's account members {A,B,C} and a selection of {B,D} give {B}. A
        // selection of {D} alone throws and skips the rule.
        Map<String, Set<String>> resultExecRange = new HashMap<>(16);
        // 无选择的执行范围数据相当于执行全部
        if(selExecRange  == null){
            // With no page selection, the same map instance is returned unchanged and every
            // dimension keeps its rule range.
            return  realExecRange;
        }
        // 根据度量 判断使用末级范围还是整体范围
        String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        // The first metric on the rule's left side decides which selection applies. A metric that
        // aggregates uses the leaf-only selection, because only leaf cells are computed for it.
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);

        // 度量为非叶子
        Map<String, Set<String>> actSelExecRange = selExecRange;
        if(metMember.hasAgg()){
            actSelExecRange = selLeafExecRange;
        }
        // 取交集
        Map<String, Set<String>> finalSelExecRange = actSelExecRange;
        // Only dimensions present in the rule range are considered; selections for other
        // dimensions are ignored.
        realExecRange.forEach((dimNum,members) ->{
            Set<String> selMembers = finalSelExecRange.get(dimNum);
            // 选择范围 为空
            if(CollectionUtils.isEmpty(selMembers)){
                // A missing or empty selection for a dimension keeps the rule's own set object as
                // is.
                resultExecRange.put(dimNum, members);
            }else{
                // 选择范围不为空
                Sets.SetView<String> intersection = Sets.intersection(members, selMembers);
                // An empty intersection in any dimension skips the whole rule through
                // RuleRangeNoLeafException.
                if(CollectionUtils.isEmpty(intersection)){
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41",
                            "epm-eb-formplugin", ruleDto.getNumber(), dimNum));
                }
                // The intersection is a live Guava view, so it is copied into a new set before
                // being stored.
                resultExecRange.put(dimNum, new HashSet<>(intersection));

            }
        });

        return resultExecRange;
    }



    /**
     * Returns the sub-ranges to process one at a time. Page type 0 gives one page, 1 pages by
     * organisation, and 2 pages by Cartesian size, falling back to organisation paging on error.
     * Any other type value gives an empty iterator, so nothing is calculated or cleared.
     */
    private Iterator<Map<String, Set<String>>> getPages(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId,
                                                        Map<String, Set<String>> realExecRange, BinaryExpr binaryExpr, boolean skipCheckRight, boolean hasNumber) {
        Map<String, Set<String>> optRange = realExecRange;
        // The size of the range before any optimisation is what gets logged and compared with
        // CHECKRANGE.
        BigInteger descartes = calcDescartes(realExecRange);
        appendDetailLog(ResManager.loadResFormat("规则为多维分页计算，笛卡尔积“%1”。",
                "RuleCase_69",
                "epm-eb-formplugin", descartes.toString()));
        int shrekPageType = ruleExecContext.getExecConfig().getShrekPageType();
        // Entity optimisation runs only for ranges above CHECKRANGE with no number on the right
        // and only with Cartesian paging (type 2).
        if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber
                && shrekPageType == 2) {
            appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。",
                    "RuleCase_33",
                    "epm-eb-formplugin", CHECKRANGE));
            optRange = RuleOptimizeUtil.optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange,
                    ruleDto, ruleExecContext.getExecConfig().getMaxExecuteTime(), null);
            // If optimisation empties the range or drops any dimension, no page is produced and
            // the rule does nothing on this range.
            if (MapUtils.isEmpty(optRange) || realExecRange.size() != optRange.size()) {
                log.info("笛卡尔积优化后为空：" + JSON.toJSONString(optRange));
                return Collections.emptyIterator();
            }
        }


        // Stays empty when the page type matches none of the branches below.
        Iterator<Map<String, Set<String>>> ite = Collections.emptyIterator();
        if (shrekPageType == 0) {
            ite = Collections.singleton(optRange).iterator();
        } else if (shrekPageType == 1) {
            int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
            // The range is split by organisation members into the number of pages set by the
            // custom_shrek_page parameter.
            List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
            ite = orgPages.iterator();
        } else if (shrekPageType == 2) {

            try {
                // Pages are cut so that each stays within the custom_shrek_cart_page size.
                ite = PageUtil.getPageMapExcludeBpIterator(optRange, ruleExecContext.getExecConfig().getCustomShrekCartPage());
            } catch (Exception e) {
                log.warn("按笛卡尔积分页异常", e);
                int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
                // The failure is logged and the fallback is noted in the detail text, so the rule
                // still runs, paged by organisation.
                appendDetailLog(ResManager.loadResFormat("按笛卡尔积分页异常：%1，此规则改为按组织分页执行，分页数:[%2]",
                        "RuleCase_79",
                        "epm-eb-formplugin", e.getMessage(), customShrekPage));

                List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
                ite = orgPages.iterator();
            }

        }
        return ite;
    }

    /**
     * Runs the algo engine once for each relation entry. Each entry is first checked against the
     * BG075 calculation limit; the changed cells are then pushed and logged with a page number
     * starting at 1.
     */
    private void pageExec(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId,
                          List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList) {
        int i = 1;
        for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
            Map<String, Set<String>> itemMap = olapRel.getLeft();

            // The count stays 1 when relation dimensions are given but no relation rows are, so
            // the limit check then always passes.
            BigInteger calcCnt = BigInteger.ONE;
            if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
                calcCnt = kd.epm.eb.common.utils.MapUtils.calcDescartes(itemMap);
            } else if (CollectionUtils.isNotEmpty(olapRel.getRight())) {
                Map<String, Set<String>> excludeRelDimMap = new HashMap<>(itemMap);
                olapRel.getMiddle().forEach(excludeRelDimMap::remove);
                BigInteger mapSum = kd.epm.eb.common.utils.MapUtils.calcDescartes(excludeRelDimMap);
                calcCnt = mapSum.multiply(BigInteger.valueOf(olapRel.getRight().size()));
            }

            // Going over the limit throws a KDBizException, so the rule fails and the case stops.
            if (BigInteger.valueOf(ruleExecContext.getExecConfig().getMemberCalcLimit()).compareTo(calcCnt) < 0) {
                log.info("计算范围超过系统限制" + ruleExecContext.getExecConfig().getMemberCalcLimit());
                throw new KDBizException(ResManager.
                        loadKDString("计算范围超过系统限制",
                                "RuleExecutionService_13", "epm-eb-business"));
            }

            AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId,
                    itemMap, Collections.singletonList(ruleDto));

            // The relation dimensions and rows go with the request, so only the listed member
            // combinations are computed for those dimensions.
            request.setRowMemberRelDims(olapRel.getMiddle());
            request.setRowMemberRelList(olapRel.getRight());
            List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(request);
            handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext, ruleDto.getStatus());
            // A page number of 1 or more makes the log skip pages with no changed cells.
            appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), i++, currChangeCell);
            judgeTaskCancel();
        }
    }

    /**
     * Sends changed cells on to dependent rules when there are any and at least one trigger holds:
     * the offset-phase context flag, the case-level BG025 parameter, or release push on a
     * published rule.
     */
    private void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells, RuleExecContext ruleExecContext,
                                            Boolean ruleStatus) {
        boolean serviceRulePush = releaseRulePushExecution && ruleStatus;
        if (CollectionUtils.isNotEmpty(changeCells) && (ruleExecContext.isPushRuleExecution() || ruleExecContext.getExecConfig().getCaseToExecution()
                || serviceRulePush)) {
            appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算",
                    "RuleCase_38",
                    "epm-eb-formplugin"));

            // Dependants are recalculated in REPEAT_CALC mode for the same dataset and model.
            RuleExecutionService.getInstance().executeRuleChain(null,
                    dataSetId, ruleCase.getModelId(), changeCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());


        }
    }


    /**
     * Writes nothing unless result collection is enabled. Page 0 always writes the count, even 0;
     * a numbered page with no changed cells writes nothing.
     */
    private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells) {
        if (!config.isCollectResult()) {
            return;
        }
        if (page < 1) {
            appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:",
                    "RuleCase_39",
                    "epm-eb-formplugin", changeCells.size()));
            logChangeCell(changeCells);
        } else {
            if (changeCells.size() == 0) {
                return;
            }
            appendDetailLog(ResManager.loadResFormat("第%1页，修改行数%2，结果采样:",
                    "RuleCase_40",
                    "epm-eb-formplugin", page, changeCells.size()));
            logChangeCell(changeCells);
        }
    }

    /**
     * Writes at most the first five changed cells as JSON into the detail log; callers use only
     * that side effect.
     */
    private String logChangeCell(List<BGCell> changeCells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(changeCells.size(), 5); i++) {
            appendDetailLog(JSON.toJSONString(changeCells.get(i)));
        }
        return sb.toString();
    }

    /**
     * 1、筛选执行范围中的末级成员（度量为非叶子时）
     * 2、某维度没有可用的末级成员时跳过当前规则
     *
     * @param ruleDto
     * @param ruleScope
     * @param dataSetId
     * @return 各维度筛选后的成员
     */
    public Map<String, Set<String>> filterScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope, Long dataSetId,
                                                IModelCacheHelper modelCache) {
        /*
         * dimNum, memberNumber
         */
        Map<String, Set<String>> leafScope = new HashMap<>(16);

        //如果是非叶子，把叶子取出来
        String metNumber = ruleScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        // The metric is read from the range itself, not from the rule. Looking it up assumes the
        // range holds a metric dimension with at least one member.
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        // A metric that does not aggregate stores values on any member, so each set is copied
        // unchanged.
        if (!metMember.hasAgg()) {
            ruleScope.forEach((k, v) -> {
                leafScope.put(k, new HashSet<>(v));
            });
            return leafScope;
        }

        // Members are looked up through the rule's business control range view, so numbers outside
        // that view are resolved through it as well.
        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();

        for (Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();

            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMemberByAnyView(bizCtrlRangeId, dimNumber, memberNumber);
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            // Members under control ranges are removed from the set in place.
            RuleFunctionUtils.removeCtControlMem(dimNumber, leafMembers);//去掉管控范围后当前维度所有可用成员

            // Example: an org range of {Total, O1} where only O1 is a leaf keeps {O1}; if O1 is
            // also controlled, the set becomes empty and the rule is skipped.
            if (leafMembers.isEmpty()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41",
                        "epm-eb-formplugin", ruleDto.getNumber(), dimNumber));
            }
            leafScope.put(dimNumber, leafMembers);
        }
        return leafScope;
    }


    public String getRatio(Integer number1, Integer number2) {
        // The pattern "0" rounds to a whole percent with DecimalFormat's default HALF_EVEN mode.
        // Example: 2/3 gives 66.67 and "67%", 1/8 gives 12.5 and "12%".
        DecimalFormat df = new DecimalFormat("0");
        // A zero total, as for a case with no rows and no offset rules, yields "0%" instead of
        // dividing by zero.
        if (number2 != 0) {
            return df.format((double) number1 / number2 * 100) + "%";
        }
        return "0%";
    }


    /**
     * 提前终止判定中间值
     */
    private int judgeTime = 0;

    /**
     * Ranges with more combinations than this trigger template or entity optimisation before
     * paging.
     */
    private static final long CHECKRANGE = 1_000_000L;

    /**
     * 判定任务是否取消
     */
    private void judgeTaskCancel() {
        // judgeTime counts calls over the whole run. Only even calls hit the log, so the first
        // page after a check is never checked itself and at most one more page runs before a
        // cancel is seen.
        judgeTime++;
        if (judgeTime % 2 == 0) {
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        }

    }

    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {
        // Shared by the right-number check, the threshold tests and the logged sizes, so they all
        // measure the range the same way.
        return kd.epm.eb.common.utils.MapUtils.calcDescartes(queryMemberMap);
    }


    /**
     * Deletes the cube data for one page. For rules whose left side is not a leaf, it issues one
     * delete per dimension that has non-leaf members, narrowing only that dimension to them.
     * Example: Org {O1 leaf, O2 parent} and Account {A1 leaf} give one delete with Org = {O2},
     * Account = {A1}.
     */
    private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto) {
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
        if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
            Map<String, Long> viewMap = ruleDto.getViewMap();
            for (Entry<String, Set<String>> entry : realExecRange.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                // Members are resolved through the rule's own view for each dimension, so leaf
                // status follows that view's hierarchy.
                Set<String> notLeafSet = memSet.stream().map(e -> modelCache.getMember(dimNumber, viewMap.get(dimNumber), e))
                        .filter(e -> !e.isLeaf())
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                if (notLeafSet.isEmpty()) {
                    continue;
                }
                // Copying the page keeps the full ranges of the other dimensions while only this
                // dimension is narrowed.
                Map<String, Set<String>> deleteMap = new HashMap<>(realExecRange);
                deleteMap.put(dimNumber, notLeafSet);

                BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), deleteMap);
            }
        } else {
            // Any other leaf feature deletes the whole page range in a single call.
            BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
        }
    }

    /**
     * Builds the run's settings from model parameters. Paging mode, organisation page count and
     * Cartesian page size all come from child values of BG039.
     */
    private ExecuteRuleConfig getConfig(long modelId) {
        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
        // 是否启用方案变动驱动
        executeRuleConfig.setCaseToExecution(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG025));
        // 每条规则执行时长 单条规则执行超过运行时长，系统计算规则超时终止
        executeRuleConfig.setMaxExecuteTime(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG026));
        // 是否采集变动数据
        executeRuleConfig.setCollectResult(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG027));

        //多维计算分页数
        executeRuleConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_page"));
        //多维分页大小
        executeRuleConfig.setPageSize(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG040));
        //执行范围笛卡尔积检查
        executeRuleConfig.setRightCheckCart(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG044));
        //多维分页方式
        executeRuleConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "shrek_page_type"));
        //多维按笛卡尔积分页大小
        executeRuleConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_cart_page"));
        // 是否启用模版范围筛选
        executeRuleConfig.setTemplateScopeOpen(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG072));
        //不可拆分维度的最大运算数量
        executeRuleConfig.setMemberCalcLimit(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG075));

        return executeRuleConfig;

    }

    /**
     * Entries are separated by CRLF; no separator is put before the first entry.
     */
    private void appendDetailLog(String log) {
        if (detailLog.length() != 0) {
            detailLog.append("\r\n");
        }
        detailLog.append(log);
    }


    private boolean analyzeRightIsNull(IExpress right) {
        // Matches a bare word that renders as null in any case, or a number literal whose MDX text
        // is exactly "0". Other zero forms or expressions do not count as empty.
        if ((right instanceof WordExpr
                && "null".equalsIgnoreCase(right.toMdx()))
                || (right instanceof NumberExpr
                && "0".equalsIgnoreCase(right.toMdx()))) {
            return true;
        }
        return false;
    }

    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        // The decision is made by the right expression itself; the result controls both the
        // Cartesian check and whether optimisation is skipped.
        return binaryExpr.getRight().checkRightHasNumber();
    }

    /**
     * 分析实际执行范围
     *
     * @param ruleDto
     * @return 各维度的实际执行成员
     */
    public Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange,
                                                         Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Builds one member set for every dimension of the rule's dataset, including dimensions
        // that neither the rule nor the row mentions.
        Map<String, Set<String>> realExecRange = new HashMap<>(16);

        String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        // The first left-side metric decides whether fallback ranges are cut down to leaf members.
        String metricNumber = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        for (String dimensionNum : dimensionNums) {
            HashSet<String> dimRef = new HashSet<>();
            realExecRange.put(dimensionNum, dimRef);

            Set<String> ruleMembers = leftMembers.get(dimensionNum);
            Set<String> selectMembers = fillExecRange.get(dimensionNum);
            // With neither rule members nor row selection, only dimensions in View.NoViewDimNums
            // can fall back to all their members; any other dimension skips the rule.
            if (ruleMembers == null && selectMembers == null) {
                if (!View.NoViewDimNums.contains(dimensionNum)) {
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的%2维度适用范围无成员，请指定维度成员再执行规则，当前跳过该规则。",
                            "RuleCase_70", "epm-eb-formplugin", ruleDto.getNumber(), dimensionNum));
                }
                // All members under the dimension's root (the dimension number is used as the
                // member number), filtered to leaves when the metric aggregates.
                List<Member> member = modelCache.getMember(dimensionNum, null, dimensionNum, RangeEnum.ALL.getIndex());
                Set<String> memberRef;
                if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    memberRef = member.stream().filter(Member::isLeaf).map(
                            BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }

                dimRef.addAll(memberRef);
            } else if (selectMembers == null) {
                dimRef.addAll(ruleMembers);
            } else if (ruleMembers == null) {
                dimRef.addAll(selectMembers);
            } else {
                // Both present: the intersection. Example: rule periods {M1,M2,M3} and row periods
                // {M2,M4} give {M2}.
                dimRef.addAll(ruleMembers);
                dimRef.retainAll(selectMembers);
            }


            // Any dimension left with no members skips the whole rule instead of running it on an
            // empty range.
            if (dimRef.isEmpty()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41",
                        "epm-eb-formplugin", ruleDto.getNumber(), dimensionNum));
            }
        }
        return realExecRange;
    }


    /**
     * Turns the row's member conditions into member numbers per dimension. Each condition is
     * resolved as a property value, a variable or a member with a range, and the numbers are
     * merged per dimension. Dimensions without conditions are left out, while a dimension whose
     * conditions find no member stays as an empty set and is skipped later.
     */
    public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache,
                                                     Map<String, Long> viewMap, MemberPropCache memberPropCache,
                                                     Map<String, Map<String, Set<String>>> varValues) {
        Map<String, Set<String>> fillExecRange = new HashMap<>();
        Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
        String metNumber = ruleRow.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        if (execRange != null) {
            for (Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();
                HashSet<String> dimRef = new HashSet<>();
                fillExecRange.put(dimensionNum, dimRef);
                for (MemberCondition memberCondition : memberList) {
                    // The view id of the condition is used for every lookup below.
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());

                    if (memberCondition.isProp()) {
                        // Property conditions select every member holding the given custom
                        // property value, with no range applied.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum,
                                memberCondition.getLongnumber());
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId,
                                customPropertyValue);
                        Stream<Member> memberStream = propMemberList.stream();
                        // When the metric aggregates only leaf members are kept, as in the other
                        // two branches.
                        if (metMember.hasAgg()) {
                            memberStream = memberStream.filter(Member::isLeaf);
                        }
                        Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                        continue;
                    } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                        // 变量成员，按规则变量取值解析为实际成员
                        if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                            // Variables are resolved only through budget period values. A missing
                            // variable map or no budget period entry throws a KDBizException,
                            // which fails the case rather than skipping the rule.
                            String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin");
                            Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(), memberCondition.getNumber(),
                                    SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                            for (String memberNumber : memberNumbers) {
                                String range = memberCondition.getRange();
                                // Each member resolved from the variable is expanded with the
                                // condition's range code.
                                List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                Stream<Member> memberStream = member.stream();
                                if (metMember.hasAgg()) {
                                    memberStream = memberStream.filter(Member::isLeaf);
                                }
                                Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                                dimRef.addAll(memberRef);
                            }

                        } else {
                            throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。", "RuleJsUtils_0",
                                    "epm-eb-formplugin"));
                        }
                        continue;
                    }

                    String number = memberCondition.getNumber();
                    String range = memberCondition.getRange();


                    // The range code is parsed as an int, so a non-numeric range throws
                    // NumberFormatException and fails the rule.
                    List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                    Stream<Member> memberStream = member.stream();
                    if (metMember.hasAgg()) {
                        memberStream = memberStream.filter(Member::isLeaf);
                    }
                    Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());

                    dimRef.addAll(memberRef);
                }
            }
        }
        return fillExecRange;
    }


    /**
     * Thin wrapper over the log service; the null passed as the second argument is kept for every
     * status update made by this command.
     */
    public void updateExecLogStatus(Long taskLogId, String message, String code) {
        RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
    }

}
