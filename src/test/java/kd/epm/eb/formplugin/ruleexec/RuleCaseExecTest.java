/*
 * Builds a small budget model as a fixture and runs rule execution cases on it from end to end.
 * model() creates three dimensions of a root and leaf members, one business model, one dataset
 * over all three, four published rules that each write one metric, and a few seeded cube cells.
 * Tests then add rules, cases, model parameters and variables, run a case through RuleExecCommand
 * or ExecuteRuleTask, and check the cube cells and the case log with its per-rule details.
 * Execution finishes on the common thread pool, so every run drains it before anything is read.
 * BizRuleManagePlatformTest reuses an instance of this class as its own fixture.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask;
import kd.epm.eb.olap.service.CubeStore;

class RuleCaseExecTest {

    /**
     * Each row gives the dimension number, its member entity, then its leaf members; the dimension
     * number doubles as the root member's number.
     */
    static final String[][] DIMS = {{"Entity", "epm_entitymembertree", "E1", "E2"}, {"Metric", "epm_metricmembertree", "M1", "M2", "M3", "M4", "M5"},
            {"BudgetPeriod", "epm_periodmembertree", "P1", "P2"}};
    /**
     * A chosen range holding only period P1. In these tests range code "10" selects the named
     * member itself, as the $Cur case resolving to just P2 shows.
     */
    static final String P1 = "{\"BudgetPeriod\":[{\"number\":\"P1\",\"range\":\"10\"}]}";
    static final String END = ReportRuleExecStatusEnum.EXEC_END.getCode(), FAIL = ReportRuleExecStatusEnum.EXEC_FAIL.getCode();

    ModelTestData data;
    /**
     * dims maps a dimension number to its id; rules maps a rule number to the id it was last saved
     * under.
     */
    Map<String, Long> dims = new HashMap<>(), rules = new HashMap<>();
    /**
     * The business model and dataset ids; BizRuleManagePlatformTest reassigns bm when it switches
     * business models.
     */
    long bm, ds;

    @BeforeEach
    void model() {
        data = new ModelTestData("bgm");
        for (String[] dim : DIMS) {
            dims.put(dim[0], data.dimension(dim[0], dim[1]));
            // The root member shares the dimension's number and is the parent of every leaf added
            // after it.
            data.member(dims.get(dim[0]), dim[0], null);
            for (int i = 2; i < dim.length; i++) {
                data.member(dims.get(dim[0]), dim[i], dim[0]);
            }
        }
        bm = data.businessModel("BM");
        ds = data.dataset("DS", bm, dims.get("Entity"), dims.get("Metric"), dims.get("BudgetPeriod"));
        // R1 writes M2 from M1, R2 reads M2 into M3, RD clears M4 and R3 writes M5 from M1. Only
        // R2 depends on another rule.
        rule("R1", "[Metric.M2]=[Metric.M1]+[Metric.M1]", "M2", true);
        rule("R2", "[Metric.M3] = [Metric.M2] + 1", "M3", true);
        rule("RD", "[Metric.M4]=null", "M4", true);
        rule("R3", "[Metric.M5]=[Metric.M1]*3", "M5", true);
        // M1 is seeded for both entities in P1, and M4 for E1 in both periods, so a run limited to
        // P1 leaves the P2 cell alone.
        put("E1", "M1", "P1", 10);
        put("E2", "M1", "P1", 20);
        put("E1", "M4", "P1", 5);
        put("E1", "M4", "P2", 6);
    }

    /**
     * Every rule belongs to this model, business model and dataset, and its left side covers the
     * given metric over both entities. Status "1" marks a published rule. Saving a number again
     * overwrites that number's map entry.
     */
    void rule(String number, String formula, String metric, boolean published) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
        rule.set("number", number);
        rule.set("name", "规则" + number);
        rule.set("model", data.modelId);
        rule.set("bizctrlrange", bm);
        rule.set("dataset", ds);
        rule.set("status", published ? "1" : "0");
        rule.set("formula", formula);
        rule.set("leftmembers", "{\"Metric\":[\"" + metric + "\"],\"Entity\":[\"E1\",\"E2\"]}");
        rules.put(number, EntityStore.save(rule).getLong("id"));
    }

    /** rows: a rule number, with "|" and its row range; range: the chosen range saved for the case (null: none). */
    DynamicObject execCase(String number, CaseUpdateStatusEnum status, boolean allowDisable, String range, String... rows) {
        // The case is saved before its range, because the range record points to the case by the
        // id that saving gives it.
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        c.set("number", number);
        c.set("name", number);
        c.set("model", EntityStore.get("epm_model", data.modelId));
        c.set("bizmodel", bm);
        c.set("dataset", ds);
        c.set("updatestatus", status.getCode());
        c.set("allowdisable", allowDisable);
        c.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        for (String row : rows) {
            DynamicObject entry = c.getDynamicObjectCollection("selectruleentity").addNew();
            // A number not in rules, such as "gone", is stored as id 1. The tests expect such a
            // row to be dropped when the case is built.
            entry.set("rulename", rules.getOrDefault(row.split("\\|")[0], 1L));
            // The row's own range is the text after "|"; a row with no "|" keeps null.
            entry.set("rangejson", row.contains("|") ? row.split("\\|")[1] : null);
        }
        EntityStore.save(c);
        if (range != null) {
            DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("eb_rulecaseexecrange");
            saved.getDynamicObjectCollection("ruleexeccaseids").addNew().set("fbasedataid_id", c.getLong("id"));
            saved.set("execrange", range);
            EntityStore.save(saved);
        }
        return c;
    }

    /**
     * All cells go into the one cube of this model and dataset, keyed by entity, metric and period
     * in that order; getOrCreate makes the cube on first use.
     */
    void put(String entity, String metric, String period, int value) {
        CubeStore.getOrCreate(data.modelId, ds, Arrays.asList("Entity", "Metric", "BudgetPeriod")).put(Arrays.asList(entity, metric, period), new BigDecimal(value));
    }

    /**
     * Returns null for an empty cell, otherwise the plain number without trailing zeros, so 20.00
     * reads "20".
     */
    String cell(String entity, String metric, String period) {
        Object value = CubeStore.get(data.modelId, ds).get(Arrays.asList(entity, metric, period));
        return value == null ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    /**
     * Updates the parameter of that number if the model already has one and creates it otherwise,
     * so a second call overwrites instead of adding a duplicate.
     */
    void param(String number, String value) {
        DynamicObject param = EntityStore.find("epm_modelparam", new QFilter("model", "=", data.modelId).and("number", "=", number)).stream()
                .findFirst().orElseGet(() -> BusinessDataServiceHelper.newDynamicObject("epm_modelparam"));
        param.set("model", data.modelId);
        param.set("number", number);
        param.set("value", value);
        EntityStore.save(param);
    }

    long run(DynamicObject c, Long continueLogId) throws Exception {
        // Each call opens a fresh cron-job log under the case number.
        return run(c, continueLogId, RuleExecLogService.getInstance().createCronJobLog(data.modelId, c.getString("number")));
    }

    /**
     * A caller can pass its own log id so it can change the log's status before the run, as the
     * cancel test does. The case is rebuilt from c on every run.
     */
    long run(DynamicObject c, Long continueLogId, long logId) throws Exception {
        RuleExecCommand command = new RuleExecCommand();
        command.setRuleCase(RuleCase.of(c, true));
        command.setTaskLogId(logId);
        command.setContinueLogId(continueLogId);
        command.doExecute();
        // Waits for the pool so that the log and the cells are final when the caller reads them.
        drain();
        return logId;
    }

    /** Waits until the jobs submitted to the common (single-thread) pool so far have run. */
    static void drain() throws Exception {
        // This relies on the pool running one job at a time in submit order: get() on the empty
        // job returns only after every earlier job has run.
        EpmThreadPools.CommPools.submit(() -> {
        }).get();
    }

    DynamicObject log(long logId) {
        return EntityStore.get("eb_ruleexeccaselog", logId);
    }

    /** "rule:status" per detail log, in order. */
    List<String> details(long logId) {
        // Status 2 is the ended state and 3 the failed state in these tests; the rows come in the
        // order the query returns them.
        return QueryServiceHelper.query("eb_rulecaselogdetaill", "bizrule,status", new QFilter("mainlog", "=", logId).toArray()).stream()
                .map(d -> d.getString("bizrule") + ":" + d.getString("status")).collect(Collectors.toList());
    }

    @Test
    void aCaseIsBuiltWithItsRulesInOrderAndItsChosenRangeResolved() {
        // Gives M1 and M2 the custom property value Kind!Money, so the Metric selection by
        // property resolves to exactly those two.
        DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("epm_customproperty");
        prop.set("number", "Kind");
        DynamicObject value = BusinessDataServiceHelper.newDynamicObject("epm_custompropvalue");
        value.set("number", "Money");
        value.set("model", data.modelId);
        value.set("property", EntityStore.save(prop));
        EntityStore.save(value);
        for (String metric : new String[]{"M1", "M2"}) {
            DynamicObject assigned = BusinessDataServiceHelper.newDynamicObject("epm_memberprop");
            assigned.set("model", data.modelId);
            assigned.set("dimension", EntityStore.get("epm_dimension", dims.get("Metric")));
            assigned.set("member", data.memberId(dims.get("Metric"), metric));
            assigned.set("propvalue", value);
            EntityStore.save(assigned);
        }
        // $Cur is a rule variable on BudgetPeriod set to P2. Deleting it later makes building the
        // case throw.
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("eb_rulevariable");
        variable.set("model", data.modelId);
        variable.set("processtype", ProcessTypeEnum.RULE.getIndex());
        variable.set("dimension", "BudgetPeriod");
        variable.set("number", "$Cur");
        variable.set("value", "P2");
        EntityStore.save(variable);
        // Rows are R2, gone, R1: the unknown row is dropped and the others keep the order listed.
        DynamicObject c = execCase("C1", CaseUpdateStatusEnum.NONE, false, "{\"Entity\":[{\"number\":\"Entity\",\"range\":\"90\"}],"
                + "\"Metric\":[{\"longnumber\":\"Kind!Money\",\"prop\":true}],\"BudgetPeriod\":[{\"number\":\"$Cur\",\"range\":\"10\"}]}", "R2", "gone", "R1");

        RuleCase ruleCase = RuleCase.of(c, true);
        assertEquals(Arrays.asList("R2", "R1"), ruleCase.getRowList().stream().map(r -> r.getRuleDto().getNumber()).collect(Collectors.toList()));
        // Range "90" on the root Entity yields the root and its leaves; the leaf range then drops
        // the root.
        assertEquals(new HashSet<>(Arrays.asList("Entity", "E1", "E2")), ruleCase.getSelExecRange().get("Entity"));
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")), ruleCase.getSelLeafExecRange().get("Entity"));
        assertEquals(new HashSet<>(Arrays.asList("M1", "M2")), ruleCase.getSelExecRange().get("Metric"));
        assertEquals(new HashSet<>(Arrays.asList("P2")), ruleCase.getSelExecRange().get("BudgetPeriod"));

        EntityStore.delete("eb_rulevariable", Arrays.asList(variable.getPkValue()));
        assertEquals("请在规则列表中为变量赋值。", assertThrows(KDBizException.class, () -> RuleCase.of(c, true)).getMessage());
    }

    @Test
    void aCaseRunsRuleByRuleOnTheCubeThenTheRulesThatDependOnThem() throws Exception {
        // RD runs first over P1, then R1 limited to E1 by its row range; R2 is not listed but
        // follows R1.
        DynamicObject c = execCase("C1", CaseUpdateStatusEnum.NONE, false, P1, "RD", "R1|{\"Entity\":[{\"number\":\"E1\",\"range\":\"10\"}]}");
        long logId = run(c, null);

        assertNull(cell("E1", "M4", "P1"), "deleted in the chosen range");
        assertEquals("6", cell("E1", "M4", "P2"));
        // E1's M1 is 10, so R1 writes 20 and R2 then writes 21; E2 lies outside R1's row range.
        assertEquals("20", cell("E1", "M2", "P1"));
        assertNull(cell("E2", "M2", "P1"), "outside the row's range");
        assertEquals("21", cell("E1", "M3", "P1"), "R2 reads what R1 wrote");
        DynamicObject log = log(logId);
        assertEquals(END, log.getString("status"));
        assertEquals("执行成功", log.getString("message"));
        assertEquals("100%", log.getString("progress"));
        assertEquals(Arrays.asList("RD:2", "R1:2", "R2:2"), details(logId));
        DynamicObject detail = QueryServiceHelper.queryOne("eb_rulecaselogdetaill", "execrange",
                new QFilter("mainlog", "=", logId).and("bizrule", "=", "R1").toArray());
        assertTrue(detail.getString("execrange").contains("\"Entity\":[\"E1\"]"), detail.getString("execrange"));
    }

    @Test
    void aCaseIsRefusedForItsStatusOrUnpublishedRulesAndStopsWhenCancelled() throws Exception {
        // A case waiting for update fails before any rule runs.
        long logId = run(execCase("C1", CaseUpdateStatusEnum.UPDATE_WAIT, false, P1, "R1"), null);
        assertEquals(FAIL, log(logId).getString("status"));
        assertEquals("规则方案状态为待更新，不允许执行。", log(logId).getString("message"));

        rule("RU", "[Metric.M2]=[Metric.M1]*3", "M2", false);
        // With allowdisable false, a case holding an unpublished rule fails and writes nothing.
        DynamicObject c = execCase("C2", CaseUpdateStatusEnum.NONE, false, P1, "RU");
        logId = run(c, null);
        assertEquals(FAIL, log(logId).getString("status"));
        assertTrue(log(logId).getString("message").contains("存在未发布的业务规则"));
        assertNull(cell("E1", "M2", "P1"));

        // allowed, an unpublished rule runs; its changes go on to the rules that read them only when BG025 is on
        // (and the changed cells are collected, BG027)
        c.set("allowdisable", true);
        run(c, null);
        // RU triples M1 (10) into M2 = 30, and R2 does not follow, so M3 stays empty. With M1 at
        // 11, RU writes 33 and R2 adds 1 for 34. E2's M2 is 60 on both runs, so nothing changes
        // for E2 and nothing reaches R2.
        assertEquals("30", cell("E1", "M2", "P1"));
        assertNull(cell("E1", "M3", "P1"));
        param("BG025", "true");
        param("BG027", "true");
        put("E1", "M1", "P1", 11);
        run(c, null);
        assertEquals("34", cell("E1", "M3", "P1"));
        assertNull(cell("E2", "M3", "P1"), "only the changed cells go on");

        // The log is set to cancelling before the run starts, so the run ends as cancelled. M2
        // keeps the 33 of the earlier run instead of 12 × 3 = 36.
        logId = RuleExecLogService.getInstance().createCronJobLog(data.modelId, "C2");
        RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode(), null);
        put("E1", "M1", "P1", 12);
        run(c, null, logId);
        assertEquals(ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode(), log(logId).getString("status"));
        assertEquals("33", cell("E1", "M2", "P1"));
    }

    @Test
    void aRuleReadingItsOwnCellsIsDrivenByTheOtherCellsItReads() throws Exception {
        // RS adds M3 into M4. RU writes E1's M3 as 10 × 3 = 30, and that change drives RS, so E1's
        // M4 in P1 goes from 5 to 35 while P2's 6 lies outside the range.
        rule("RS", "[Metric.M4]=[Metric.M4]+[Metric.M3]", "M4", true);
        rule("RU", "[Metric.M3]=[Metric.M1]*3", "M3", false);
        param("BG025", "true");
        param("BG027", "true");
        run(execCase("C1", CaseUpdateStatusEnum.NONE, true, P1, "RU"), null);
        assertEquals("35", cell("E1", "M4", "P1"));
        assertEquals("6", cell("E1", "M4", "P2"));
    }

    @Test
    void aResumedRunSkipsTheRulesItsEarlierRunEnded() throws Exception {
        // With BG044 at 1, R2 fails the size check whose message is asserted below, after R1 has
        // already ended.
        param("BG044", "1");
        DynamicObject c = execCase("C1", CaseUpdateStatusEnum.NONE, false, P1, "R1", "R2");
        long first = run(c, null);
        assertEquals(FAIL, log(first).getString("status"));
        assertTrue(log(first).getString("message").contains("规则：R2右式含有实数，执行范围笛卡尔积2，超过允许大小1"), log(first).getString("message"));
        assertEquals(Arrays.asList("R1:2", "R2:3"), details(first));

        // Resuming with the first log id skips R1, which ended there, so M2 stays 20 although M1
        // is now 100. R2 runs again and turns 20 into 21.
        param("BG044", "0");
        put("E1", "M1", "P1", 100);
        long resumed = run(c, first);
        assertEquals(END, log(resumed).getString("status"));
        assertEquals("20", cell("E1", "M2", "P1"), "R1 is not run again");
        assertEquals("21", cell("E1", "M3", "P1"), "R2, which failed, is");
        assertEquals(Arrays.asList("R1:2", "R2:2"), details(resumed));
    }

    @Test
    void theScheduledTaskRunsTheCasesOfItsNumbers() throws Exception {
        // C1 holds R1, which R2 follows; C2 is waiting for update and holds one dead row.
        execCase("C1", CaseUpdateStatusEnum.NONE, false, P1, "R1");
        DynamicObject c2 = execCase("C2", CaseUpdateStatusEnum.UPDATE_WAIT, false, P1, "gone", "R3");
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", "M" + data.modelId);
        params.put("caseNumber", "C1,C2");
        // The task takes comma-separated case numbers; drain waits on the pool before the logs are
        // read.
        new ExecuteRuleTask().execute(null, params);
        drain();

        // Logs are keyed by their name, which here is the case number.
        Map<String, Long> logs = QueryServiceHelper.query("eb_ruleexeccaselog", "id,name", new QFilter("model", "=", data.modelId).toArray()).stream()
                .collect(Collectors.toMap(l -> l.getString("name"), l -> l.getLong("id")));
        assertEquals(END, log(logs.get("C1")).getString("status"));
        assertEquals(Arrays.asList("R1:2", "R2:2"), details(logs.get("C1")));
        assertEquals(END, log(logs.get("C2")).getString("status"));
        assertEquals(Arrays.asList("R3:2"), details(logs.get("C2")), "C1's successor rules stay with C1");
        assertEquals("30", cell("E1", "M5", "P1"));
        // C2 ran even though it was saved as waiting for update. Afterwards it is stored as
        // update-ended, with one row left: R3.
        DynamicObject updated = EntityStore.get("eb_ruleexeccase", c2.getPkValue());
        assertEquals(CaseUpdateStatusEnum.UPDATE_END.getCode(), updated.getString("updatestatus"));
        assertEquals(1, updated.getDynamicObjectCollection("selectruleentity").size());

        String missing = "查询不到体系或方案，体系编码或方案编码为空。";
        // Null parameters, a missing case number and an unknown case each throw here, where the
        // console shows a tip instead.
        assertEquals(missing, assertThrows(KDBizException.class, () -> new ExecuteRuleTask().execute(null, null)).getMessage());
        params.remove("caseNumber");
        assertEquals(missing, assertThrows(KDBizException.class, () -> new ExecuteRuleTask().execute(null, params)).getMessage());
        params.put("caseNumber", "C9");
        assertEquals("查询不到体系或方案，体系编码：M" + data.modelId + "，方案编码：C9。",
                assertThrows(KDBizException.class, () -> new ExecuteRuleTask().execute(null, params)).getMessage());
        // C3 has no saved range, so naming it refuses the whole call, and the message starts with
        // C3's number.
        execCase("C3", CaseUpdateStatusEnum.NONE, false, null, "R1");
        params.put("caseNumber", "C1,C3");
        assertTrue(assertThrows(KDBizException.class, () -> new ExecuteRuleTask().execute(null, params)).getMessage()
                .startsWith("规则执行方案[C3]未选择执行范围"));
    }
}
