/*
 * Drives the approve bill list form against stored eb_approvebill rows under one model and one
 * signed-in user. The tests cover submitting and withdrawing selected bills, and which bills the
 * list shows given the user's read permissions on entity members or his role as model manager.
 * They also cover combining the platform's data permission filters and paging with approvers taken
 * from workflow tasks. Before each test, clear removes the model's bills, the model, the tasks
 * whose node name starts with h5 and the model's member permissions, so rows from an earlier test
 * are gone.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.base.DbUtils;

public class ApproveBillListTest {

    /**
     * Fixed ids keep every test on the same model and user, which is what lets clear wipe their
     * rows by id.
     */
    static final long MODEL = 5_501_000L;
    static final long USER = 5_501_900L;
    static final long BM1 = 5_501_101L, V1 = 5_501_201L, BM2 = 5_501_102L, V2 = 5_501_202L, BM3 = 5_501_103L, V3 = 5_501_203L;
    static final long O1 = 5_501_301L, O2 = 5_501_302L, O3 = 5_501_303L, O4 = 5_501_304L;

    @BeforeEach
    void clear() {
        // Signs in as USER, the user whose permissions and manager role the tests set.
        RequestContext.signIn(USER, "h5");
        EntityStore.delete("eb_approvebill", EntityStore.find("eb_approvebill", new QFilter("modelid", "=", MODEL))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        EntityStore.delete("epm_model", Collections.singletonList(MODEL));
        // Tasks are found by the h5 node-name prefix that the paging test gives them.
        EntityStore.delete("wf_task", EntityStore.find("wf_task", new QFilter("nodename", "like", "h5%"))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        DB.execute(DbUtils.EPM_DBROUTE, "delete from t_eb_dimmembperm where fmodelid = ?", new Object[]{MODEL});
    }

    static long bill(String billNo, long bizModel, long view, long org, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("billno", billNo);
        bill.set("modelid", MODEL);
        bill.set("bizmodelid", bizModel);
        bill.set("orgviewid", view);
        bill.set("eborgid", org);
        bill.set("billstatus", status);
        return (Long) EntityStore.save(bill).getPkValue();
    }

    static void read(long bizModel, long view, long org) {
        // Grants READ on the org as a member of Entity, under that business model and view.
        DimMembPermHelper.savePermVal(MODEL, bizModel, view, "Entity", USER, org, DimMembPermType.READ.getDivNum());
    }

    static void manage() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", MODEL);
        DynamicObject manager = new DynamicObject();
        manager.set("user", USER);
        // Adding USER to the model's managers entry is what lets the list show every bill of the
        // model.
        model.getDynamicObjectCollection("managers").add(manager);
        EntityStore.save(model);
    }

    static FormView open() {
        return FormView.open("eb_approvebill", Collections.singletonMap("modelId", MODEL), null);
    }

    /** The primary keys of the rows the list shows. */
    public static List<Object> rows(FormView view) {
        BillList list = view.getControl("billlistap");
        return list.getCurrentRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** Selects the list's rows of these primary keys. */
    public static void select(FormView view, Object... ids) {
        List<Object> rows = rows(view);
        ((BillList) view.getControl("billlistap")).selectRows(Arrays.stream(ids).mapToInt(rows::indexOf).toArray());
    }

    static String status(long id) {
        return EntityStore.get("eb_approvebill", id).getString("billstatus");
    }

    @Test
    void submitAndWithdrawTheSelectedBills() {
        manage();
        long b1 = bill("AB-1", BM1, V1, O1, "A");
        long b2 = bill("AB-2", BM1, V1, O2, "A");
        long b3 = bill("AB-3", BM1, V1, O1, "B");
        FormView view = open();

        select(view, b1, b2);
        view.itemClick("btn_submit");
        // Submitting moves the selected bills from status A to B; withdrawing below moves b1 back
        // to A.
        assertEquals("B", status(b1));
        assertEquals("B", status(b2));
        // The submit operation is run with option fromApprove set to true.
        assertEquals("true", lastOption("submit").getVariableValue("fromApprove"));

        select(view, b1);
        view.itemClick("btn_cancel");
        assertEquals("A", status(b1));
        // Each successful operation leaves one success notification, in the order the operations
        // ran.
        assertEquals(Arrays.asList("提交成功。", "撤销成功。"), view.successNotifications);

        // 已提交的单据不能再提交：第一条校验错误即是提示
        select(view, b3);
        KDBizException e = assertThrows(KDBizException.class, () -> view.itemClick("btn_submit"));
        assertEquals("单据AB-3不是暂存状态，不能提交。", e.getMessage());
        assertEquals("B", status(b3));
    }

    static kd.bos.dataentity.OperateOption lastOption(String opKey) {
        // Reversing the recorded operations makes findFirst return the most recent run of that
        // key.
        List<OperationServiceHelper.Executed> runs = new ArrayList<>(OperationServiceHelper.executed);
        Collections.reverse(runs);
        return runs.stream().filter(r -> r.operationKey.equals(opKey)).findFirst().get().option;
    }

    @Test
    void listShowsTheOrgsTheUserMayReadUnlessHeManagesTheModel() {
        long b1 = bill("AB-1", BM1, V1, O1, "A");
        long b2 = bill("AB-2", BM1, V1, O2, "A");
        long b3 = bill("AB-3", BM2, V2, O3, "B");
        long b4 = bill("AB-4", BM3, V3, O4, "F");
        long b5 = bill("XY-5", BM1, V1, O1, "A");
        read(BM1, V1, O1);
        read(BM2, V2, O3);
        read(BM3, V3, O4);
        // O2 gets only WRITE, which the assertion below shows is not enough for b2 to be listed.
        DimMembPermHelper.savePermVal(MODEL, BM1, V1, "Entity", USER, O2, DimMembPermType.WRITE.getDivNum());

        FormView view = open();
        BillList list = view.getControl("billlistap");
        // 平台的数据权限并入组织过滤，其中的体系条件不要
        list.getDataPermQFilters().add(new QFilter("billno", "like", "AB-%").and(new QFilter("modelid", "=", 1L)));
        list.refresh();
        // b2: 只有写权限；b4: 只在废弃单据的业务模型、视图上有权；b5: 平台数据权限
        assertEquals(Arrays.asList(b1, b3), rows(view));

        manage();
        List<Object> all = rows(open());
        // Once USER manages the model, a newly opened list shows all five bills; counting only
        // these ids leaves any other rows out of the check.
        assertEquals(5, all.stream().filter(Arrays.asList(b1, b2, b3, b4, b5)::contains).count());
    }

    @Test
    void everyDataPermissionFilterOfThePlatformHolds() {
        long b1 = bill("AB-1", BM1, V1, O1, "A");
        bill("AB-2", BM1, V1, O1, "B");
        read(BM1, V1, O1);
        FormView view = open();
        BillList list = view.getControl("billlistap");
        list.getDataPermQFilters().add(new QFilter("billno", "like", "AB-%"));
        // Both filters hold together, so AB-2, in status B, is left out even though its org is
        // readable.
        list.getDataPermQFilters().add(new QFilter("billstatus", "=", "A"));
        list.refresh();
        assertEquals(Collections.singletonList(b1), rows(view));
    }

    @Test
    void pagesCarryTheirRowsAndApprovers() {
        List<Long> ids = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ids.add(bill("AB-" + i, BM1, V1, O1, "B"));
        }
        read(BM1, V1, O1);
        for (String assignee : new String[]{"张三", "李四"}) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
            // Two tasks on the third bill give it two approvers.
            task.set("businesskey", String.valueOf(ids.get(2)));
            task.set("nodename", "h5审批");
            task.set("assignee", assignee);
            EntityStore.save(task);
        }
        FormView view = open();
        BillList list = view.getControl("billlistap");
        // Two rows per page at index 1 give the second page, so page indexes start at 0 and the
        // page holds the third and fourth bills.
        list.setPageRows(2);
        list.setPageIndex(1);
        list.refresh();
        assertEquals(Arrays.asList(ids.get(2), ids.get(3)), rows(view));
        // A bill's approvers are joined with semicolons in task order; a bill without tasks gets
        // null.
        assertEquals("张三;李四", list.getCurrentRows().get(0).getString("auditor"));
        assertEquals(null, list.getCurrentRows().get(1).getString("auditor"));

        // 页码超出时给最后一页
        list.setPageIndex(3);
        list.refresh();
        // With 5 rows and 2 per page the last page is index 2, holding only the fifth bill.
        assertEquals(Collections.singletonList(ids.get(4)), rows(view));
    }
}
