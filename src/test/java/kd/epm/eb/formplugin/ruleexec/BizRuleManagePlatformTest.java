/*
 * Drives the business-rule console form through its toolbar items and field changes, on top of the
 * model, rules and cube that RuleCaseExecTest builds. Each test signs in a user, rebuilds that
 * fixture through rules.model(), opens the form and sets its model and business-model fields
 * before clicking anything. Results are read back from the form's fields, its entry rows, its
 * success and tip notification lists, the messages of thrown KDBizExceptions and the forms it
 * shows. The tests also cover dependencies between fields: clearing a choice empties the values
 * computed from it.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.service.CubeStore;

/** The business-rule console (eb_bizrulemanageplatform) on the rules and cube of RuleCaseExecTest. */
class BizRuleManagePlatformTest {

    /**
     * The user signed in for every test; the F7 test makes this id a manager of the fixture's
     * model so that the model list shows it.
     */
    static final long USER = 5_613_001L;

    final RuleCaseExecTest rules = new RuleCaseExecTest();
    FormView view;
    IDataModel model;

    @BeforeEach
    void open() {
        RequestContext.signIn(USER, "console");
        // This must come before the fields are set, since modelId and bm exist only once the
        // fixture data is created.
        rules.model();
        view = FormView.open("eb_bizrulemanageplatform", new HashMap<>(), null);
        model = view.getModel();
        model.setValue("model", EntityStore.get("epm_model", rules.data.modelId));
        model.setValue("bussmodel", EntityStore.get("eb_businessmodel", rules.bm));
    }

    /**
     * Returns one column of the entry grid as strings, in row order; String.valueOf turns an empty
     * cell into "null".
     */
    List<String> entry(String field) {
        return model.getEntryEntity("entryentity").stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.toList());
    }

    /**
     * Fills the multi-select base-data field with the saved rules of the given numbers; each
     * number must be a key of rules.rules.
     */
    void chooseRules(String... numbers) {
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        for (String number : numbers) {
            chosen.addNew().set("fbasedataid", EntityStore.get("eb_bizruleset", rules.rules.get(number)));
        }
        model.setValue("mulrule", chosen);
    }

    @Test
    void theExecutionOrderListsThePublishedRulesLayerByLayer() {
        rules.rule("RU", "[Metric.M1]=[Metric.M2]", "M1", false);
        // The order comes back as newline-separated rule numbers. R1, RD and R3 share the first
        // layer in any order, hence the set comparison. R2 reads M2, which R1 writes, so it comes
        // fourth.
        view.itemClick("get_rule_exec_seq");

        List<String> order = Arrays.asList(((String) model.getValue("rule_exec_seq_json")).split("\n"));
        assertEquals(new HashSet<>(Arrays.asList("R1", "RD", "R3")), new HashSet<>(order.subList(0, 3)));
        assertEquals(4, order.size(), "RU is not published");
        assertEquals("R2", order.get(3), "R2 reads what R1 writes");
        // The entry rows mirror that order, with names built the way rule() saves them: the "规则"
        // prefix plus the number.
        assertEquals(order, entry("rulenumber"));
        assertEquals(order.stream().map(n -> "规则" + n).collect(Collectors.toList()), entry("rulename"));
        assertEquals(order.stream().map(n -> String.valueOf(rules.rules.get(n))).collect(Collectors.toList()), entry("ruleid"));
        assertEquals(Arrays.asList("获取规则执行顺序成功"), view.successNotifications);
    }

    @Test
    void theRuleRangeIsTheChosenPublishedRulesAsJson() {
        rules.rule("RU", "[Metric.M1]=[Metric.M2]", "M1", false);
        // RU is chosen but unpublished, so only two lines come back: one JSON object per chosen
        // published rule, in the order chosen.
        chooseRules("R1", "R3", "RU");
        view.itemClick("get_rule_range");

        String[] lines = ((String) model.getValue("rule_range_json")).split("\n");
        assertEquals(2, lines.length, "RU is not published");
        assertTrue(lines[0].contains("\"number\":\"R1\"") && lines[0].contains("\"formulaString\":\"[Metric.M2]=[Metric.M1]+[Metric.M1]\""), lines[0]);
        assertTrue(lines[1].contains("\"number\":\"R3\""), lines[1]);
        assertEquals(Arrays.asList("解析规则范围成功"), view.successNotifications);
    }

    @Test
    void aCaseIsCreatedWithTheRulesInEntryOrder() {
        // createrulecase builds the case from the entry rows, so the order has to be fetched
        // first.
        view.itemClick("get_rule_exec_seq");
        view.itemClick("createrulecase");

        // The new case is looked up by its business model, and queryOne expects a single match.
        DynamicObject created = QueryServiceHelper.queryOne("eb_ruleexeccase", "id", new QFilter("bizmodel", "=", rules.bm).toArray());
        RuleCase ruleCase = RuleCase.of(BusinessDataServiceHelper.loadSingle(created.get("id"), "eb_ruleexeccase"), false);
        assertEquals(entry("rulenumber"), ruleCase.getRowList().stream().map(r -> r.getRuleDto().getNumber()).collect(Collectors.toList()));
        assertEquals(rules.data.modelId, (long) ruleCase.getModelId());
        assertEquals(rules.ds, (long) ruleCase.getDataSetId());
        assertEquals(Arrays.asList("获取规则执行顺序成功", "生成规则执行方案成功"), view.successNotifications);
    }

    @Test
    void overlappingScopesOfTheModelsRulesAreRefused() {
        // The four fixture rules each write a different metric, so the check passes and shows no
        // notification at all.
        view.itemClick("checkrulescope");
        assertTrue(view.successNotifications.isEmpty() && view.tipNotifications.isEmpty());

        // RX writes M2 over E1 and E2, just as R1 does, so their scopes overlap and the check
        // throws, naming both rules.
        rules.rule("RX", "[Metric.M2]=[Metric.M1]*5", "M2", true);
        assertEquals("以下规则的适用范围重叠：R1、RX", assertThrows(KDBizException.class, () -> view.itemClick("checkrulescope")).getMessage());
    }

    @Test
    void theLockRulesOfTheBusinessModelsDataLockCasesAreDropped() {
        // A data-lock case of this business model. Its id goes into the cube's lock rules next to
        // "1", which belongs to no case.
        DynamicObject lockCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lockCase.set("model", rules.data.modelId);
        lockCase.set("bizmodel", rules.bm);
        String caseId = String.valueOf(EntityStore.save(lockCase).getLong("id"));
        CubeStore.Cube cube = CubeStore.getOrCreate(rules.data.modelId, rules.ds, Arrays.asList("Entity", "Metric", "BudgetPeriod"));
        cube.getLockRules().addAll(Arrays.asList(caseId, "1"));

        view.itemClick("dellockrule");
        assertEquals(new HashSet<>(Arrays.asList("1")), cube.getLockRules(), "a lock rule of no case of this business model stays");
        assertEquals(Arrays.asList("删除多维锁定规则成功。"), view.successNotifications);
    }

    @Test
    void aCaseRunsFromItsJsonThroughTheService() throws Exception {
        // C1 is saved with P1 as its range and R1 as its only row. The console finds it by the
        // model number, "M" plus the model id, and by the case number.
        rules.execCase("C1", CaseUpdateStatusEnum.NONE, false, RuleCaseExecTest.P1, "R1");
        model.setValue("exec_rule_case_json", "{\"modelNumber\":\"M" + rules.data.modelId + "\",\"caseNumber\":\"C1\"}");
        view.itemClick("exec_rule_case");
        // The run finishes on the common pool, so drain waits for it before any cell is read.
        RuleCaseExecTest.drain();
        // R1 doubles E1's M1 of 10 into M2 = 20, and R2 adds 1 for M3 = 21, even though the case
        // lists only R1.
        assertEquals("20", rules.cell("E1", "M2", "P1"));
        assertEquals("21", rules.cell("E1", "M3", "P1"), "with R1's successor R2");
        assertEquals(Arrays.asList("规则方案执行完成，结果见执行日志。"), view.successNotifications);

        // An unknown case, an empty object and an empty string each end in a tip rather than an
        // exception; the last two share one message.
        model.setValue("exec_rule_case_json", "{\"modelNumber\":\"M" + rules.data.modelId + "\",\"caseNumber\":\"C9\"}");
        view.itemClick("exec_rule_case");
        model.setValue("exec_rule_case_json", "{}");
        view.itemClick("exec_rule_case");
        model.setValue("exec_rule_case_json", "");
        view.itemClick("exec_rule_case");
        assertEquals(Arrays.asList("查询不到体系或方案，体系编码：M" + rules.data.modelId + "，方案编码：C9。", "参数为空,请检查。", "参数为空,请检查。"),
                view.tipNotifications);
    }

    @Test
    void rulesWithMembersOfTwoViewsOfADimensionAreShown() {
        // The fixture's business model is created with no views, so no rule can cross one.
        view.itemClick("checkcrossviewrule");
        assertEquals(Arrays.asList("所选择业务模型无跨视图的规则。"), view.successNotifications);

        long entity = rules.dims.get("Entity");
        // Two views of Entity, each with the root and one leaf: V1 holds E1 and V2 holds E2. BM2
        // is built over both.
        long v1 = rules.data.view(entity, "V1", 0), v2 = rules.data.view(entity, "V2", 0);
        for (long v : new long[]{v1, v2}) {
            rules.data.viewMember(v, "Entity", null);
        }
        rules.data.viewMember(v1, "E1", "Entity");
        rules.data.viewMember(v2, "E2", "Entity");
        rules.bm = rules.data.businessModel("BM2", v1, v2);
        model.setValue("bussmodel", EntityStore.get("eb_businessmodel", rules.bm));
        view.itemClick("checkcrossviewrule");
        // BM2 has no rules yet, so a tip is shown instead of a success.
        assertEquals(Arrays.asList("所选择业务模型没有规则。"), view.tipNotifications);

        // rule() puts both E1 and E2 on a rule's left side, and no single view of BM2 holds both.
        // X2 is then narrowed to E1 alone, which V1 covers, so X1 is the one reported.
        rules.rule("X1", "[Metric.M2]=[Metric.M1]", "M2", true);
        rules.rule("X2", "[Metric.M3]=[Metric.M1]", "M3", false);
        DynamicObject x2 = EntityStore.get("eb_bizruleset", rules.rules.get("X2"));
        x2.set("leftmembers", "{\"Metric\":[\"M3\"],\"Entity\":[\"E1\"]}");
        EntityStore.save(x2);
        view.itemClick("checkcrossviewrule");
        // The alert's content travels as JSON in a custom parameter of the last form shown, keyed
        // by the class name of DynamicAlertPojo.
        DynamicAlertPojo alert = JsonUtils.readValue((String) view.shownForms.get(view.shownForms.size() - 1).getFormShowParameter()
                .getCustomParam(DynamicAlertPojo.class.getName()), DynamicAlertPojo.class);
        assertEquals("X1", alert.getMessageString(), "E1 and E2 are in no one view of BM2");
        assertEquals("以下规则跨视图，请修改对应规则", alert.getDescriptionString());
    }

    @Test
    void theConsoleRefusesWithoutItsChoicesAndAChangeClearsWhatDependsOnIt() {
        view.itemClick("get_rule_exec_seq");
        chooseRules("R1");
        view.itemClick("get_rule_range");
        // Clearing the chosen rules clears the range JSON. Changing the business model clears the
        // order JSON and the entry rows, and clearing the model clears the business model.
        model.setValue("mulrule", null);
        assertNull(model.getValue("rule_range_json"));
        assertEquals("请先选择规则", assertThrows(KDBizException.class, () -> view.itemClick("get_rule_range")).getMessage());
        // BM0 has no rules, so both the order and the case creation refuse.
        model.setValue("bussmodel", EntityStore.get("eb_businessmodel", rules.data.businessModel("BM0")));
        assertNull(model.getValue("rule_exec_seq_json"));
        assertTrue(model.getEntryEntity("entryentity").isEmpty());
        assertEquals("无已发布规则", assertThrows(KDBizException.class, () -> view.itemClick("get_rule_exec_seq")).getMessage());
        assertEquals("无可生成执行方案的规则", assertThrows(KDBizException.class, () -> view.itemClick("createrulecase")).getMessage());
        model.setValue("model", null);
        assertNull(model.getValue("bussmodel"));
        assertEquals("请先选择业务模型", assertThrows(KDBizException.class, () -> view.itemClick("get_rule_range")).getMessage());
        assertEquals("请先选择体系", assertThrows(KDBizException.class, () -> view.itemClick("dellockrule")).getMessage());
    }

    @Test
    void theF7ListsAreTheUsersModelsTheModelsBusinessModelsAndTheBusinessModelsPublishedRules() {
        // RU is unpublished, so it is the rule left out of the rule list below.
        rules.data.manager(USER);
        rules.rule("RU", "[Metric.M1]=[Metric.M2]", "M1", false);
        assertEquals(Arrays.asList(rules.data.modelId), f7("model", "epm_model"));
        assertEquals(Arrays.asList(rules.bm), f7("bussmodel", "eb_businessmodel"));
        assertEquals(new HashSet<>(Arrays.asList(rules.rules.get("R1"), rules.rules.get("R2"), rules.rules.get("RD"), rules.rules.get("R3"))),
                new HashSet<>(f7("mulrule", "eb_bizruleset")));
    }

    /**
     * Clicks the field, takes the list parameter of the F7 form it shows, and runs that list's
     * filter against the entity, returning the ids it admits.
     */
    List<Long> f7(String field, String entity) {
        view.click(field);
        ListShowParameter list = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1).getFormShowParameter();
        return QueryServiceHelper.query(entity, "id", list.getListFilterParameter().toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
