/*
 * Checks MyEntryGridControl, the paged entry grid of the eb_reportpreparation form, which lists
 * the report processes of one scheme assignment. Setup writes two org-structure rows, then the
 * scheme, templates, orgs, an approval bill with its workflow task, a version record and three
 * report processes. Tests page through the grid with setPageRows and setPageIndex and read the
 * rows the view's model holds for the current page. They check row order, the columns filled per
 * row, the paging state, and that each page keeps its own row selection.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.utils.base.DbUtils;

class MyEntryGridControlTest {

    private static final long ASSIGN = 6200101L;
    private static final long ROOT = 6200301L;
    private static final long CHILD = 6200302L;
    private static final long P1 = 6200501L;
    private static final long P2 = 6200502L;
    private static final long P3 = 6200503L;
    private static final long BILL = 6200401L;

    /**
     * The saved scheme, compared by pk with the scheme the grid puts on each row.
     */
    private DynamicObject scheme;

    /**
     * Sets fields from name/value pairs and returns the stored object.
     */
    private static DynamicObject obj(String entity, long id, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return EntityStore.save(o);
    }

    /**
     * Scheme assignment: template B01 before A01. Org ROOT (level 1) above CHILD (level 2).
     * P1 = A01/CHILD, P2 = B01/CHILD (rejected), P3 = A01/ROOT (in an approval bill, with a version record).
     */
    @BeforeEach
    void data() {
        // Deletes before inserting so a rerun does not duplicate the org-structure rows; ROOT is
        // at level 1 and CHILD at level 2.
        DB.execute(DbUtils.EPM_DBROUTE, "delete from t_eb_structofent where fid in (?, ?)", new Object[]{ROOT, CHILD});
        DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_structofent (fid, fnumber, flevel, fdseq) values (?, 'R', 1, 0), (?, 'C', 2, 1)", new Object[]{ROOT, CHILD});
        scheme = obj("eb_rptscheme", 6200001L, "name", "方案");
        DynamicObject ta = obj("eb_templateentity", 6200201L, "number", "A01", "name", "收入表");
        DynamicObject tb = obj("eb_templateentity", 6200202L, "number", "B01", "name", "费用表");
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
        assign.set("id", ASSIGN);
        assign.set("scheme", scheme);
        // The assignment lists only B01. The order P2, P3, P1 puts the B01 process first, then
        // A01's by org level: ROOT before CHILD.
        assign.getDynamicObjectCollection("entryentity").addNew().set("template", tb.getPkValue());
        EntityStore.save(assign);
        DynamicObject root = obj("epm_entitymembertree", ROOT, "number", "R", "name", "总部");
        DynamicObject child = obj("epm_entitymembertree", CHILD, "number", "C", "name", "分部");
        DynamicObject bill = obj("eb_approvebill", BILL, "billno", "AB-01", "billstatus", "E");
        // The workflow task is linked to the bill through the bill id as a string; its assignee
        // becomes P3's auditor.
        obj("wf_task", 6200402L, "businesskey", String.valueOf(BILL), "nodename", "部门审批", "assignee", "张三");
        // A version record pointing at P3 makes that row's versionconstrast column true.
        obj("eb_versionconstrast", 6200601L, "reportprocess", P3);
        Calendar modified = Calendar.getInstance();
        modified.set(2024, Calendar.MARCH, 5, 10, 20, 30);
        obj("eb_reportprocess", P1, "schemeassign", ASSIGN, "template", ta, "entity", child, "status", "2");
        obj("eb_reportprocess", P2, "schemeassign", ASSIGN, "template", tb, "entity", child, "status", "4");
        obj("eb_reportprocess", P3, "schemeassign", ASSIGN, "template", ta, "entity", root, "status", "1",
                "approvebill", bill, "modifydate", modified.getTime());
    }

    private static FormView open() {
        return FormView.open("eb_reportpreparation", Collections.singletonMap("schemeAssignId", ASSIGN), null);
    }

    /**
     * Process ids of the rows loaded into the grid's entry, that is, the current page only.
     */
    private static List<Long> shown(FormView view) {
        return view.getModel().getEntryEntity("billlist_entity").stream().map(r -> r.getLong("process.id")).collect(Collectors.toList());
    }

    @Test
    void aPageOfOneRowCarriesItsApprovalAndVersionColumns() {
        FormView view = open();
        // Before a page size is set, all three rows load at once.
        assertEquals(Arrays.asList(P2, P3, P1), shown(view));
        MyEntryGridControl grid = view.getControl("billlist_entity");
        grid.setPageRows(1);
        assertEquals(Collections.singletonList(P2), shown(view));
        // P2's status "4" is shown as display text rather than the stored code.
        assertEquals("审核未通过", view.getModel().getEntryEntity("billlist_entity").get(0).getString("status"));

        grid.setPageIndex(2);
        DynamicObject row = view.getModel().getEntryEntity("billlist_entity").get(0);
        assertEquals(Collections.singletonList(P3), shown(view));
        // Number and name come from template A01, the org name from ROOT, the status "1" as text,
        // and the modify date formatted to the second.
        assertEquals("A01 收入表 总部 暂存 2024-03-05 10:20:30", String.join(" ", row.getString("reportnumber"), row.getString("reportname"),
                row.getString("entityname"), row.getString("status"), row.getString("modifydate")));
        assertEquals("AB-01 张三 true " + BILL, row.getString("approvedesc") + " " + row.getString("auditor") + " "
                + row.getBoolean("versionconstrast") + " " + row.getLong("approvebill"));
        assertSame(scheme.getPkValue(), row.getDynamicObject("scheme").getPkValue());
        DataEntityState state = view.getModel().getDataEntity(true).getDataEntityState();
        // 3 rows in total, start index 1 (the zero-based first row of page 2 at page size 1) and
        // page size 1.
        assertEquals("3 1 1", state.getEntryRowCount("billlist_entity") + " " + state.getEntryStartRowIndex("billlist_entity") + " "
                + state.getEntryPageSize("billlist_entity"));
        // The current page number is kept as a string in the page cache.
        assertEquals("2", view.getPageCache().get("currentPageIndex"));
    }

    @Test
    void aPageAfterASelectionOnAnotherPageSelectsItsOwnRows() {
        FormView view = open();
        MyEntryGridControl grid = view.getControl("billlist_entity");
        // With two rows per page, P2 and P3 are on page 1 and P1 is on page 2 at overall index 2.
        grid.setPageRows(2);
        grid.userSelectRows(0);
        grid.setPageIndex(2);
        // Selection indices count over all rows, not within the page: index 2 is P1, the only row
        // on page 2.
        grid.userSelectRows(2);
        grid.setPageIndex(1);
        // Leaving and returning keeps each page's own selection: [2] on page 2 and [0] on page 1.
        grid.setPageIndex(2);
        assertEquals(Collections.singletonList(P1), shown(view));
        assertArrayEquals(new int[]{2}, grid.getSelectRows());
        grid.setPageIndex(1);
        assertEquals(Arrays.asList(P2, P3), shown(view));
        assertArrayEquals(new int[]{0}, grid.getSelectRows());
    }

    @Test
    void withoutItsPlugInTheGridBuildsOneForTheView() {
        FormShowParameter parameter = new FormShowParameter();
        // A form without the grid's plug-in; the assignment id is given only through the page
        // cache.
        parameter.setFormId("eb_h6_nolayout");
        FormView view = new FormView(parameter);
        view.getPageCache().put("schemeAssignId", String.valueOf(ASSIGN));
        MyEntryGridControl grid = new MyEntryGridControl();
        grid.setKey("billlist_entity");
        view.putControl(grid);

        // Setting the page index alone loads all three rows in the same order as the full form.
        grid.setPageIndex(1);
        assertEquals(Arrays.asList(P2, P3, P1), shown(view));
    }
}
