/*
 * Checks how CommitCancel withdraws a submitted approval bill and when it refuses. The setup
 * builds Entity E with child E1 (also in view V), a bill for E1 in status B, one for E in status
 * A, and a report-process row tying the parent bill to E with the template, period, version and
 * data type that info later names. Each test opens a report form with a marker plugin, calls
 * cancelCommit, then reads the bill status and the notices on that form.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

class CommitCancelTest {

    /**
     * Plain ids shared by the report-process row and the submit dimensions from info, so both
     * describe the same report; they only need to be distinct.
     */
    static final long T1 = 5_502_001L, T2 = 5_502_002L, PERIOD = 5_502_101L, VERSION = 5_502_102L, DATATYPE = 5_502_103L;

    /**
     * Empty plugin carrying only the marker interface; notices from CommitCancel appear on the
     * view this plugin is added to.
     */
    public static class SchemePlugin extends AbstractFormPlugin implements IReportBySchemePlugin {
    }

    public static class TaskPlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin {
    }

    ModelTestData model;
    long view;
    long e1;
    DynamicObject childBill;
    DynamicObject parentBill;

    @BeforeEach
    void model() {
        model = new ModelTestData("eb");
        long ent = model.dimension("Entity", "epm_entitymembertree");
        model.member(ent, "E", null);
        e1 = model.member(ent, "E1", "E");
        view = model.view(ent, "V", 0L);
        model.viewMember(view, "E", null);
        model.viewMember(view, "E1", "E");
        childBill = bill("CH-1", e1, "B");
        parentBill = bill("PA-1", model.memberId(ent, "E"), "A");
        // Report-process row for the parent E pointing at parentBill; the refusal test changes
        // that bill's status to block the child's withdrawal.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
        process.set("model", model.modelId);
        process.set("entity", model.memberId(ent, "E"));
        process.set("template", T1);
        process.set("period", PERIOD);
        process.set("version", VERSION);
        process.set("datatype", DATATYPE);
        process.set("approvebill", parentBill);
        EntityStore.save(process);
    }

    DynamicObject bill(String billNo, long org, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("billno", billNo);
        bill.set("modelid", model.modelId);
        bill.set("eborgid", org);
        bill.set("billstatus", status);
        return EntityStore.save(bill);
    }

    /**
     * Two templates whose names come back numbered in the adjusted-report refusal, and E1's
     * dimensions under view V; billId 0 matches no saved bill.
     */
    ApproveBillSubMitInfo info(Long billId) {
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        String[] names = {"资产负债表", "利润表"};
        for (String name : names) {
            ApproveBillRptTemp temp = new ApproveBillRptTemp();
            temp.setTempName(name);
            temp.setApproveBillId(billId);
            info.getRptTemps().add(temp);
        }
        ApproveBillSubMitDim dims = info.getSubmitDims();
        dims.setModelId(model.modelId);
        dims.getTempIds().addAll(Arrays.asList(T1, T2));
        dims.setViewId(view);
        dims.setYearPeriodId(PERIOD);
        dims.setVersionId(VERSION);
        dims.setDataTypeId(DATATYPE);
        dims.setOrgId(e1);
        return info;
    }

    /**
     * The plugin is added before open so it is bound to this view when the command runs.
     */
    static FormView open(IFormPlugin plugin, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_h5report");
        parameter.setCustomParams(params);
        FormView view = new FormView(parameter);
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    /**
     * One-field row for the model, used to add an adjust record or the adjust parameter.
     */
    static void save(String entity, long modelId, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("model", modelId);
        obj.set(field, value);
        EntityStore.save(obj);
    }

    @Test
    void withdrawFromAReportSchemeAndFromATaskOpenedFromTheApprovalBill() {
        SchemePlugin scheme = new SchemePlugin();
        FormView schemeView = open(scheme, new HashMap<>());
        // The child bill goes from B to A, one success notice shows, and the last unsubmit01
        // option carries the bgm app id and the fromreport marker.
        new CommitCancel(scheme).cancelCommit(info(childBill.getLong("id")));
        assertEquals("A", childBill.getString("billstatus"));
        assertEquals(Collections.singletonList("撤销成功"), schemeView.successNotifications);
        OperateOption option = ApproveBillListTest.lastOption("unsubmit01");
        assertEquals("bgm", option.getVariableValue("currbizappid"));
        assertEquals("fromreport", option.getVariableValue("fromreport"));

        // Reset to B so there is something to withdraw; this run differs in plugin type and in the
        // approveBill=1 parameter, and fromreport is then absent.
        childBill.set("billstatus", "B");
        TaskPlugin task = new TaskPlugin();
        open(task, Collections.singletonMap("approveBill", "1"));
        new CommitCancel(task).cancelCommit(info(childBill.getLong("id")));
        assertEquals("A", childBill.getString("billstatus"));
        assertNull(ApproveBillListTest.lastOption("unsubmit01").getVariableValue("fromreport"));
    }

    @Test
    void refusals() {
        SchemePlugin scheme = new SchemePlugin();
        FormView view = open(scheme, new HashMap<>());
        CommitCancel commitCancel = new CommitCancel(scheme);
        // Three refusals, each leaving one tip: id 0 finds no bill, a parent bill in status E
        // blocks, and an adjust record on the child bill lists both report names.
        commitCancel.cancelCommit(info(0L));

        parentBill.set("billstatus", "E");
        commitCancel.cancelCommit(info(childBill.getLong("id")));

        parentBill.set("billstatus", "A");
        save("eb_adjustrecord", model.modelId, "approvebill", childBill.getLong("id"));
        commitCancel.cancelCommit(info(childBill.getLong("id")));
        assertEquals(Arrays.asList("没有需要撤销提交的单据。", "上级组织已经提交，不允许撤销或反审核。",
                "以下报表已被审批调整，撤销失败。1.资产负债表；2.利润表。"), view.tipNotifications);
        // No refusal changed the child bill.
        assertEquals("B", childBill.getString("billstatus"));

        // 体系允许撤销已调整的单据
        save("eb_adjustparam", model.modelId, "canunsubmit", Boolean.TRUE);
        commitCancel.cancelCommit(info(childBill.getLong("id")));
        assertEquals("A", childBill.getString("billstatus"));
    }
}
