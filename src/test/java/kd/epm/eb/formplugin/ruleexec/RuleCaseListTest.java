/*
 * Drives the eb_ruleexeccase list form, its execute-range dialog, its log button, its delete
 * handling and its bill opening, all through in-memory FormView objects, and checks the outcome in
 * rows, notifications, data cells and database tables. Before each test, model() builds the
 * RuleCaseExecTest fixture and adds a second dataset, so the dialog has more dimensions to offer.
 * Each test opens the list with list(), sets model and business model or a preset case, presses
 * buttons, and answers dialogs and pickers through fields() and pick(). The results are read back
 * through column(), rangeRow() and savedRange(), which query the stored ranges and raw tables.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.formplugin.approveBill.ApproveBillListTest.rows;
import static kd.epm.eb.formplugin.approveBill.ApproveBillListTest.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;

/** The rule-case list eb_ruleexeccase and its execution-range dialog, on the model of RuleCaseExecTest. */
class RuleCaseListTest {

    /**
     * The fixture that owns the model, business model, data and cases; JUnit 5 makes a new test
     * instance per method, so each test starts with a fresh one.
     */
    final RuleCaseExecTest cases = new RuleCaseExecTest();

    /**
     * Runs before every test; cases.model() must come first because the loop below uses cases.data
     * and cases.bm.
     */
    @BeforeEach
    void model() {
        cases.model();
        // the business model's other dimensions, in a second dataset
        long[] dims = new long[3];
        // Each row holds a dimension number, its member-tree entity and one further member, e.g.
        // DataType, epm_datatypemembertree and Budget; the three rows fill the three dims slots.
        String[][] more = {{"DataType", "epm_datatypemembertree", "Budget"}, {"Version", "epm_versionmembertree", "V1"},
                {"Currency", "epm_currencymembertree", "CNY"}};
        // Each dimension gets a member numbered like the dimension, with null as its third
        // argument, then the listed member, with the dimension number as its third argument.
        for (int i = 0; i < more.length; i++) {
            dims[i] = cases.data.dimension(more[i][0], more[i][1]);
            cases.data.member(dims[i], more[i][0], null);
            cases.data.member(dims[i], more[i][2], more[i][0]);
        }
        // The dialog test expects these three to show as must-fill fields with BudgetPeriod and
        // Entity, in the order DataType, Version, BudgetPeriod, Entity, Currency.
        cases.data.dataset("DS2", cases.bm, dims);
    }

    /**
     * Opens the list; with a case id it passes a preset of fixture model, business model and that
     * case, and with null it passes no parameters, so the list opens with no model and no rows.
     */
    FormView list(Long selected) {
        Map<String, Object> params = new HashMap<>();
        if (selected != null) {
            ExecuteRuleCasePojo preset = new ExecuteRuleCasePojo();
            preset.setModelIdLong(cases.data.modelId);
            preset.setBusinessModelIdLong(cases.bm);
            preset.setSelectedExecuteRuleCaseIdLong(selected);
            // The preset travels as JSON under the pojo's full class name.
            params.put(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(preset));
        }
        return FormView.open("eb_ruleexeccase", params, null);
    }

    /**
     * Takes the first registered plugin as the list plugin; the tests below call its event
     * handlers directly.
     */
    static IListPlugin plugin(FormView view) {
        return (IListPlugin) view.getPlugins().get(0);
    }

    /** The dialog's field keys by dimension, in the order the fields show, and whether each must be filled. */
    static Map<String, String> fields(FormView dialog, List<String> mustInput) {
        // A LinkedHashMap keeps the content panel's item order, so keySet() gives the fields in
        // the order they show; a repeated name would keep its first position but take the last
        // key.
        Map<String, String> keys = new LinkedHashMap<>();
        for (Object item : (List<?>) dialog.controlMetadata.get("contentpanel").get("items")) {
            Map<?, ?> field = (Map<?, ?>) item;
            keys.put((String) field.get("name"), (String) field.get("key"));
            // A missing or non-Boolean mustInput counts as optional; the list is filled as a side
            // effect for the caller.
            if (Boolean.TRUE.equals(field.get("mustInput"))) {
                mustInput.add((String) field.get("name"));
            }
        }
        return keys;
    }

    /** The user picks members (number and range index) in the range F7 of a dialog field. */
    static void pick(FormView dialog, String key, String... numberAndRange) {
        // Clicking the field opens the member-range picker, which is taken as the most recently
        // shown form.
        dialog.click(key);
        FormView f7 = dialog.shownForms.get(dialog.shownForms.size() - 1);
        assertEquals("eb_memberrangef7", f7.getFormId());
        DynamicObjectCollection picked = new DynamicObjectCollection();
        // Arguments come in pairs of number and range, e.g. ("E1", "10") gives one row; an odd
        // count fails at i + 1, and no arguments give an empty pick.
        for (int i = 0; i < numberAndRange.length; i += 2) {
            DynamicObject row = picked.addNew();
            row.set("number", numberAndRange[i]);
            row.set("name", numberAndRange[i]);
            row.set("scope", numberAndRange[i + 1]);
            row.set("viewid", 0L);
            row.set("type", RangeF7PropertyCataEnum.Member.getIndex());
        }
        // The rows go back to the dialog as the picker's result, then the picker closes.
        f7.returnDataToParent(picked);
        f7.close();
    }

    /**
     * Collects the first column of every row as text; the try block closes the DataSet after
     * reading.
     */
    static List<String> column(String sql, Object... params) {
        List<String> values = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", BgBaseConstant.epm, sql, params)) {
            rows.forEach(row -> values.add(row.getString(0)));
        }
        return values;
    }

    /**
     * The stored range row whose ruleexeccaseids holds this case; it fails if the case has no
     * range row.
     */
    static DynamicObject rangeRow(DynamicObject c) {
        return EntityStore.find("eb_rulecaseexecrange", new QFilter("ruleexeccaseids.fbasedataid_id", "=", c.getPkValue())).get(0);
    }

    /**
     * The range text shared by the case, or null when no range row lists it.
     */
    String savedRange(DynamicObject c) {
        DynamicObject range = QueryServiceHelper.queryOne("eb_rulecaseexecrange", "execrange",
                new QFilter("ruleexeccaseids.fbasedataid_id", "=", c.getPkValue()).toArray());
        return range == null ? null : range.getString("execrange");
    }

    @Test
    void theListShowsTheCasesOfTheChosenModelAndBusinessModelWithThePresetSelected() {
        // C1 and C2 belong to the fixture model and business model, and C3 is moved to business
        // model 1, so only C1 and C2 should list.
        DynamicObject c1 = cases.execCase("C1", CaseUpdateStatusEnum.NONE, false, null, "R1");
        DynamicObject c2 = cases.execCase("C2", CaseUpdateStatusEnum.NONE, true, null, "R1");
        c2.set("type", RuleExecCaseTypeEnum.RANGE.getCode());
        // Writes '1' into the table for C2 so the later check can see the list reset it to '0' for
        // a RANGE case.
        DB.update(BgBaseConstant.epm, "insert into t_eb_ruleexeccase (fid, fallowdisable) values (?, '1')", new Object[]{c2.getPkValue()});
        DynamicObject other = cases.execCase("C3", CaseUpdateStatusEnum.NONE, false, null, "R1");
        other.set("bizmodel", 1L);

        // Signs in a user made model manager; the model F7 is then filtered to the fixture model's
        // id.
        RequestContext.signIn(7_700_022L, "f7");
        cases.data.manager(7_700_022L);
        FormView fresh = list(null);
        assertEquals(Collections.emptyList(), rows(fresh), "no model, no cases");
        // Without a model, the business-model F7 gets the always-false filter 1 = 0, and after a
        // model is set it filters on that model.
        assertEquals(Arrays.asList("[(id in [" + cases.data.modelId + "])]", "[(1 = 0)]"),
                Arrays.asList(((BasedataEdit) fresh.getControl("model")).openF7().toString(), ((BasedataEdit) fresh.getControl("bizmodel")).openF7().toString()));
        fresh.getModel().setValue("model", cases.data.modelId);
        assertEquals("[(model = " + cases.data.modelId + ")]", ((BasedataEdit) fresh.getControl("bizmodel")).openF7().toString());
        // With C2 preset, both fixture cases list in order C1, C2, with only C2 selected.
        FormView view = list(c2.getLong("id"));
        assertEquals(Arrays.asList(c1.getPkValue(), c2.getPkValue()), rows(view));
        assertEquals(Collections.singletonList(c2.getPkValue()),
                Arrays.asList(((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()));
        // a RANGE case does not allow unpublished rules: in the row and in the table
        assertFalse(((BillList) view.getControl("billlistap")).getCurrentRows().get(1).getBoolean("allowdisable"));
        assertEquals(Collections.singletonList("0"), column("select fallowdisable from t_eb_ruleexeccase where fid = ?", c2.getPkValue()));
        // The business-model F7 of the preset list filters on the preset's model id.
        assertEquals(Collections.singletonList(cases.data.modelId),
                ((BasedataEdit) view.getControl("bizmodel")).openF7().stream().map(QFilter::getValue).collect(Collectors.toList()));

        // Clearing the business model empties the list again.
        view.getModel().setValue("bizmodel", null);
        assertEquals(Collections.emptyList(), rows(view));
    }

    @Test
    void selectedCasesRunOnTheRangeChosenInTheDialog() {
        // C1 carries the saved range P1; the extra value at E1/M1/P2 lies outside that period, so
        // it must not produce a result.
        DynamicObject c1 = cases.execCase("C1", CaseUpdateStatusEnum.NONE, false, RuleCaseExecTest.P1, "R1");
        cases.put("E1", "M1", "P2", 7);
        FormView view = list(null);
        view.getModel().setValue("model", cases.data.modelId);
        view.getModel().setValue("bizmodel", cases.bm);
        select(view, c1.getPkValue());
        // Executing the selected case opens the range dialog as the first shown form.
        view.itemClick("bar_exec");

        FormView dialog = view.shownForms.get(0);
        assertEquals("eb_rulecaseexecrange_sel", dialog.getFormId());
        List<String> mustInput = new ArrayList<>();
        Map<String, String> fields = fields(dialog, mustInput);
        assertEquals(Arrays.asList("DataType", "Version", "BudgetPeriod", "Entity", "Currency"), mustInput);
        assertEquals(mustInput, new ArrayList<>(fields.keySet()), "the system dimensions; metric and account are not chosen");
        assertEquals("P1", dialog.getModel().getValue(fields.get("BudgetPeriod")), "the case's saved range");
        // Range index "10" is the value these tests pass for a single member.
        pick(dialog, fields.get("Entity"), "E1", "10");
        assertEquals("E1", dialog.getModel().getValue(fields.get("Entity")));
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        // Only the cell inside entity E1 and period P1 gets a result.
        assertEquals("20", cases.cell("E1", "M2", "P1"));
        assertNull(cases.cell("E2", "M2", "P1"), "outside the chosen entity");
        assertNull(cases.cell("E1", "M2", "P2"), "outside the chosen period");
        // Running also stores the chosen range on the case, with E1 as its entity.
        assertTrue(savedRange(c1).contains("\"Entity\":[{\"number\":\"E1\""), savedRange(c1));
        // One log row per run, named after the case and ending in the END status, with one success
        // message on the list.
        DynamicObject log = QueryServiceHelper.queryOne("eb_ruleexeccaselog", "name,status", new QFilter("model", "=", cases.data.modelId).toArray());
        assertEquals("C1-C1", log.getString("name"));
        assertEquals(RuleCaseExecTest.END, log.getString("status"));
        assertEquals(Collections.singletonList("规则执行：100% C1-C1：执行成功"), view.messages);
    }

    @Test
    void aCaseWaitingForUpdateRunsAfterTheConfirmWithoutTheDialog() {
        // A case waiting for update asks for confirmation before running.
        DynamicObject c = cases.execCase("C1", CaseUpdateStatusEnum.UPDATE_WAIT, false, RuleCaseExecTest.P1, "gone", "R3");
        FormView view = list(c.getLong("id"));
        view.itemClick("bar_exec");
        assertEquals(Collections.singletonList("您选择的行中有待更新状态的方案，请确认是否自动更新。"), view.confirms);
        // After Yes, it runs without the range dialog, writes 30 at E1/M5/P1, and moves to
        // UPDATE_END.
        view.answerConfirm(MessageBoxResult.Yes);

        assertTrue(view.shownForms.isEmpty());
        assertEquals("30", cases.cell("E1", "M5", "P1"));
        assertEquals(CaseUpdateStatusEnum.UPDATE_END.getCode(), EntityStore.get("eb_ruleexeccase", c.getPkValue()).getString("updatestatus"));
    }

    @Test
    void casesAreNotRunWhenNoneIsSelectedOneIsBeingUpdatedOrOneHasUnpublishedRules() {
        // One case is being updated, and the other uses rule RU, which the alert below reports as
        // unpublished.
        DynamicObject updating = cases.execCase("C1", CaseUpdateStatusEnum.UPDATE_ING, false, RuleCaseExecTest.P1, "R1");
        cases.rule("RU", "[Metric.M2]=[Metric.M1]*3", "M2", false);
        DynamicObject unpublished = cases.execCase("C2", CaseUpdateStatusEnum.NONE, false, RuleCaseExecTest.P1, "RU");
        FormView view = list(updating.getLong("id"));
        ((BillList) view.getControl("billlistap")).clearSelection();
        view.itemClick("bar_exec");
        select(view, updating.getPkValue(), unpublished.getPkValue());
        view.itemClick("bar_exec");
        assertEquals(Arrays.asList("请至少选择一条方案。", "您选择的行中有暂存/更新中/更新失败状态的方案，请检查。"), view.tipNotifications);

        // The unpublished case passes the status check and opens the dialog; OK then shows the
        // alert instead of running.
        select(view, unpublished.getPkValue());
        view.itemClick("bar_exec");
        view.shownForms.get(0).click("btnok");
        FormView alert = view.shownForms.get(1);
        assertEquals("eb_dynamicalert", alert.getFormId());
        assertEquals("规则执行方案：C2，未发布的业务规则：RU", JsonUtils.readValue((String) alert.getFormShowParameter()
                .getCustomParam(DynamicAlertPojo.class.getName()), DynamicAlertPojo.class).getMessageString());
        // No cell was written and no log was kept for the refused run.
        assertNull(cases.cell("E1", "M2", "P1"));
        assertTrue(QueryServiceHelper.query("eb_ruleexeccaselog", "id", new QFilter("model", "=", cases.data.modelId).toArray()).isEmpty());
    }

    @Test
    void savingARangeReplacesTheRangeOfTheChosenCasesOnly() {
        // A has range P1, and B is added to A's range row, so A and B share it; C has its own
        // range, period P2.
        DynamicObject a = cases.execCase("A", CaseUpdateStatusEnum.NONE, false, RuleCaseExecTest.P1, "R1");
        DynamicObject b = cases.execCase("B", CaseUpdateStatusEnum.NONE, false, null, "R1");
        rangeRow(a).getDynamicObjectCollection("ruleexeccaseids").addNew().set("fbasedataid_id", b.getPkValue());
        DynamicObject c = cases.execCase("C", CaseUpdateStatusEnum.NONE, false, "{\"BudgetPeriod\":[{\"number\":\"P2\",\"range\":\"10\"}]}", "R1");
        Map<String, Object> params = new HashMap<>();
        params.put("model", cases.data.modelId);
        params.put("bizModel", cases.bm);
        // The dialog is opened directly with the case ids as a Base64-serialized list, C before A.
        params.put("ruleCaseIds", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(c.getLong("id"), a.getLong("id")))));
        FormView dialog = FormView.open("eb_rulecaseexecrange_sel", params, null);
        Map<String, String> fields = fields(dialog, new ArrayList<>());

        // C is first in the list and has a range, so its period P2 fills the field.
        assertEquals("P2", dialog.getModel().getValue(fields.get("BudgetPeriod")), "the first chosen case with a range gives it");
        // An empty pick raises no error, and picking again opens a second picker.
        pick(dialog, fields.get("Entity"));
        assertTrue(dialog.errorNotifications.isEmpty(), dialog.errorNotifications.toString());
        pick(dialog, fields.get("Entity"), "E2", "10");
        assertEquals(2, dialog.shownForms.size(), "the picker opens again after an empty pick");
        // Saving gives A and C one new range with P2 and E2, while B keeps the P1 range it had
        // shared with A.
        dialog.click("btnsaverange");

        assertEquals(Collections.singletonList("保存执行范围成功。"), dialog.successNotifications);
        assertEquals(RuleCaseExecTest.P1, savedRange(b), "B keeps its range");
        assertEquals(savedRange(a), savedRange(c), "one range for both");
        assertTrue(savedRange(a).contains("\"BudgetPeriod\":[{\"number\":\"P2\"") && savedRange(a).contains("\"Entity\":[{\"number\":\"E2\""), savedRange(a));
    }

    @Test
    void theLogListOpensForTheModelAndDeletedCasesLeaveSavedRangesAndMemberReferences() {
        // A and B share one range row; the member reference rows are typed RuleCase for A and
        // AdjustBill for B.
        DynamicObject a = cases.execCase("A", CaseUpdateStatusEnum.NONE, false, RuleCaseExecTest.P1, "R1");
        DynamicObject b = cases.execCase("B", CaseUpdateStatusEnum.NONE, false, null, "R1");
        DynamicObject range = rangeRow(a);
        range.getDynamicObjectCollection("ruleexeccaseids").addNew().set("fbasedataid_id", b.getPkValue());
        for (DynamicObject c : new DynamicObject[]{a, b}) {
            DB.update(BgBaseConstant.epm, "insert into t_eb_memberquote (fmodelid, fmemberid, fresourcetype, fresourceid) values (?, 1, ?, ?)",
                    new Object[]{cases.data.modelId, c == a ? "RuleCase" : "AdjustBill", c.getPkValue()});
        }
        FormView view = list(a.getLong("id"));
        // The log button opens the generic list of eb_ruleexeccaselog with the model id as a
        // custom parameter.
        view.itemClick("bar_log");
        FormView logs = view.shownForms.get(0);
        assertEquals("bos_list", logs.getFormId());
        assertEquals("eb_ruleexeccaselog", logs.getFormShowParameter().getCustomParam("billFormId"));
        assertEquals(cases.data.modelId, (Long) logs.getFormShowParameter().getCustomParam("modelId"));

        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(a.getPkValue()));
        // Each delete is replayed as the before and after events on the same selection of A.
        Delete delete = new Delete();
        OperationResult refused = new OperationResult();
        refused.setSuccess(false);
        plugin(view).beforeDoOperation(new BeforeDoOperationEventArgs(delete, selected));
        // A failed delete leaves both ids on the range row and both reference rows.
        plugin(view).afterDoOperation(new AfterDoOperationEventArgs(delete, "delete", refused));
        assertEquals(2, EntityStore.get("eb_rulecaseexecrange", range.getPkValue()).getDynamicObjectCollection("ruleexeccaseids").size());
        assertEquals(2, column("select fresourcetype from t_eb_memberquote where fmodelid = ?", cases.data.modelId).size(), "A is not deleted");
        OperationResult deleted = new OperationResult();
        deleted.getSuccessPkIds().add(a.getPkValue());
        plugin(view).beforeDoOperation(new BeforeDoOperationEventArgs(delete, selected));
        // Once A is among the deleted ids, A leaves the shared range row and its RuleCase
        // reference row goes, while B's id and the AdjustBill row remain.
        plugin(view).afterDoOperation(new AfterDoOperationEventArgs(delete, "delete", deleted));

        assertEquals(Collections.singletonList(b.getLong("id")), EntityStore.get("eb_rulecaseexecrange", range.getPkValue())
                .getDynamicObjectCollection("ruleexeccaseids").stream().map(i -> i.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("AdjustBill"), column("select fresourcetype from t_eb_memberquote where fmodelid = ?", cases.data.modelId));
    }

    @Test
    void aCaseOpensWithItsModelAndBusinessModelUnlessOneIsMissingOrItIsBeingUpdated() {
        DynamicObject c = cases.execCase("C1", CaseUpdateStatusEnum.NONE, false, null, "R1");
        FormView view = list(c.getLong("id"));
        BaseShowParameter bill = new BaseShowParameter();
        bill.setPkId(c.getPkValue());
        BeforeShowBillFormEvent open = new BeforeShowBillFormEvent(view, bill);
        // A case with status NONE opens with its model and business model passed as custom
        // parameters.
        plugin(view).beforeShowBill(open);
        assertFalse(open.isCancel());
        assertEquals(cases.data.modelId, (Long) bill.getCustomParam("modelId"));
        assertEquals(cases.bm, (Long) bill.getCustomParam("bizmodelid"));

        // A case being updated cancels on the same event, and an open with the business model
        // cleared cancels too, each with its own tip in that order.
        c.set("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
        plugin(view).beforeShowBill(open);
        view.getModel().setValue("bizmodel", null);
        BeforeShowBillFormEvent noBizModel = new BeforeShowBillFormEvent(view, new BaseShowParameter());
        plugin(view).beforeShowBill(noBizModel);
        assertTrue(open.isCancel() && noBizModel.isCancel());
        assertEquals(Arrays.asList("方案更新中，请更新完后再编辑。", "请选择业务模型。"), view.tipNotifications);
    }
}
