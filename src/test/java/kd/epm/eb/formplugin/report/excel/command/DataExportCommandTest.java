/*
 * Builds a small budget model in setup: four dimensions, one dataset cube holding four E1/E2
 * values, and a report process. It then checks what DataExportCommand renders for fixed and
 * dynamic templates, and what POIFixReportProcess writes back to the cube. Templates are stored as
 * eb_templateentity records whose data field holds a JSON layout. Each test wraps one or more
 * ReportExportDataRequests in a task and reads getReportData, keyed by template id and then by
 * cell address. The fixture fields are public so POIExportCommandTest can reuse them by calling
 * model() itself.
 */
package kd.epm.eb.formplugin.report.excel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.olap.service.CubeStore;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.DataSpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;

/** Report data of fixed and dynamic templates rendered from the cube, and values saved back to it. */
public class DataExportCommandTest {

    /**
     * The user signed in at the start of each setup and registered as manager of the model.
     */
    static final long USER = 7_700_015L;
    /** Area 1 at B2: Account rows A (fixed), A1 (fixed) and a float over A's descendants; area 2 at B9: A2. */
    static final String FIX = "{\"pagedims\": {\"Entity\": \"E\", \"Version\": \"V1\"}, \"areas\": ["
            + "{\"start\": \"B2\", \"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"], \"cols\": [[\"Q1\"], [\"Q2\"]],"
            + " \"rows\": [[\"A\"], [\"A1\"], [{\"member\": \"A\", \"range\": 40}]]},"
            + "{\"start\": \"B9\", \"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"], \"cols\": [[\"Q1\"]], \"rows\": [[\"A2\"]]}]}";
    /** Rows: the children of A. */
    static final String DYNAMIC = "{\"pagedims\": {\"Entity\": \"E\", \"Version\": \"V1\"}, \"rowdims\": [\"Account\"],"
            + " \"coldims\": [\"BudgetPeriod\"], \"cols\": [[\"Q1\"], [\"Q2\"]], \"rows\": [[{\"member\": \"A\", \"range\": 20}]]}";

    public ModelTestData data;
    /**
     * Ids filled by members() and model(): the four dimensions, the org view, the business model
     * (bm), the dataset (ds) and the report process record.
     */
    public long entityDim, accountDim, periodDim, versionDim, orgView, bm, ds, process;
    public CubeStore.Cube cube;
    /**
     * Page-dimension members passed to every request: entity E1 and version V1, set at the end of
     * model().
     */
    Map<String, String> pageMembers = new HashMap<>();

    @BeforeEach
    public void model() {
        // Order matters here: members() creates the model and dimensions the dataset is built
        // from, and the cube must exist before put writes into it.
        RequestContext.signIn(USER, "r15");
        members();
        ds = data.dataset("DS", bm, entityDim, accountDim, periodDim, versionDim);
        data.manager(USER);
        cube = CubeStore.getOrCreate(data.modelId, ds, Arrays.asList("Entity", "Account", "BudgetPeriod", "Version"));
        // E1 holds A1/Q1=100, A2/Q1=200 and A3/Q2=30, so the parent A totals 300 in Q1 and 30 in
        // Q2 in E1 reports. The E2 value of 999 must never appear in an E1 report.
        put("E1", "A1", "Q1", 100);
        put("E1", "A2", "Q1", 200);
        put("E1", "A3", "Q2", 30);
        put("E2", "A1", "Q1", 999);
        // One report process record with period 0, passed to every request.
        process = save("eb_reportprocess", "period", 0L);
        pageMembers.put("Entity", "E1");
        pageMembers.put("Version", "V1");
    }

    /** The model's dimensions Entity, Account, BudgetPeriod, Version with E (E1, E2), A (A1..A3), FY (Q1, Q2), V1; org view EV, business model BM. */
    public void members() {
        data = new ModelTestData("bgm");
        entityDim = data.dimension("Entity", "epm_entitymembertree");
        accountDim = data.dimension("Account", "epm_accountmembertree");
        periodDim = data.dimension("BudgetPeriod", "epm_periodmembertree");
        versionDim = data.dimension("Version", "epm_versionmembertree");
        data.member(entityDim, "E", null);
        data.member(accountDim, "A", null);
        data.member(periodDim, "FY", null);
        data.member(versionDim, "V1", null);
        for (String[] m : new String[][]{{"E1", "E"}, {"E2", "E"}}) {
            data.member(entityDim, m[0], m[1]);
        }
        for (String a : new String[]{"A1", "A2", "A3"}) {
            data.member(accountDim, a, "A");
        }
        data.member(periodDim, "Q1", "FY");
        data.member(periodDim, "Q2", "FY");
        // The org view repeats E over E1 and E2; requests resolve their entity against it, and an
        // org id outside it fails in aFailingRequestEndsTheLoop.
        orgView = data.view(entityDim, "EV", 0L);
        data.viewMember(orgView, "E", null);
        data.viewMember(orgView, "E1", "E");
        data.viewMember(orgView, "E2", "E");
        bm = data.businessModel("BM", orgView);
    }

    /**
     * Writes one cell at version V1, with coordinates in the order the cube was created with:
     * Entity, Account, BudgetPeriod, Version.
     */
    void put(String entity, String account, String period, int value) {
        cube.put(Arrays.asList(entity, account, period, "V1"), new BigDecimal(value));
    }

    /**
     * Reads an E1/V1 cell straight from the cube; the cleared cell in
     * valuesChangedInTheSpreadAreSavedToTheCube comes back null.
     */
    BigDecimal cell(String account, String period) {
        return (BigDecimal) cube.get(Arrays.asList("E1", account, period, "V1"));
    }

    /**
     * Stores a record of the given entity from alternating field-name/value pairs under a freshly
     * generated id and returns that id. An odd number of values fails with
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    public static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", ID.genLongId());
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return EntityStore.save(obj).getLong("id");
    }

    /**
     * Stores a template numbered and named "T" plus its type, so the fixed type "0" gives T0 and
     * the dynamic type "1" gives T1; the data field holds the JSON layout.
     */
    public long template(String type, String layout) {
        return save("eb_templateentity", "number", "T" + type, "name", "T" + type, "templatetype", type, "model", data.modelId,
                "bizmodel", bm, "dataset", ds, "data", layout);
    }

    /**
     * Request for one template and an entity given by member number. "f" and "s" are the file and
     * sheet names. The second false flag leaves page members out of the sheet, so areas start
     * where the layout puts them.
     */
    ReportExportDataRequest request(long templateId, String entity) {
        return new ReportExportDataRequest(templateId, data.memberId(entityDim, entity), orgView, process, 1L, ProcessTypeEnum.REPORT,
                data.modelId, false, false, pageMembers, null, "f", "s", ReportExportTypeEnum.EXPORT_DATA, true, true);
    }

    DataExportCommand command(ReportExportDataRequest... requests) {
        ReportExportTaskRequest task = new ReportExportTaskRequest();
        // Each request becomes one entry of the task's export list, in argument order.
        task.setExportDataRequests(new ArrayList<>(Arrays.asList(requests)));
        return new DataExportCommand(task);
    }

    /**
     * Builds an expected cell map from address/value pairs. Integers become BigDecimal because
     * BigDecimal.equals also compares type and scale. Map.equals ignores insertion order, so the
     * expected pairs may come in any order.
     */
    static Map<String, Object> cells(Object... posValues) {
        Map<String, Object> cells = new LinkedHashMap<>();
        for (int i = 0; i < posValues.length; i += 2) {
            Object v = posValues[i + 1];
            cells.put((String) posValues[i], v instanceof Integer ? new BigDecimal((Integer) v) : v);
        }
        return cells;
    }

    @Test
    void fixedTemplateFloatsTheMembersHoldingDataAndMovesTheAreaBelow() {
        long t = template("0", FIX);
        DataExportCommand command = command(request(t, "E1"));
        // Area 1's float row 5 grows to rows 5 to 7 for A1, A2 and A3, the descendants holding E1
        // data. Area 2 therefore moves down two rows: its header goes from row 9 to C11 and its A2
        // row from 10 to 12. Row A shows 100+200=300 in Q1.
        assertEquals(cells("C2", "Q1", "D2", "Q2", "B3", "A", "C3", 300, "D3", 30, "B4", "A1", "C4", 100, "B5", "A1", "C5", 100, "B6", "A2", "C6", 200,
                "B7", "A3", "D7", 30, "C11", "Q1", "B12", "A2", "C12", 200), command.getReportData().get(t));
        // The float of area index 0 is reported as occupying rows 5 to 7.
        assertEquals(Collections.singletonMap(t, Collections.singletonMap(0, "5~7")), command.getFloatRowRangeMap());
    }

    @Test
    void theRowsOfAFloatMoveTheAreaBesideItsRowsBelow() {
        // At F2, area 2's rows A1, A2, A3 and A sit on rows 3 to 6, beside area 1. Row 5 shares
        // the float's first row and stays, while rows below it move down two: A lands at F8 with
        // 300 and G6 is left empty.
        long t = template("0", FIX.replace("\"B9\"", "\"F2\"").replace("[\"A2\"]]}]}", "[\"A1\"], [\"A2\"], [\"A3\"], [\"A\"]]}]}"));
        Map<String, Object> cells = command(request(t, "E1")).getReportData().get(t);
        assertEquals(Arrays.asList("A3", null, "A", new BigDecimal(300)), Arrays.asList(cells.get("F5"), cells.get("G6"), cells.get("F8"), cells.get("G8")));
    }

    @Test
    void dynamicTemplateHasARowPerMemberOfTheRange() {
        long t = template("1", DYNAMIC);
        // The dynamic layout starts at A1, with headers in row 1 and one row per child of A; A
        // itself gets no row, and periods without data stay absent.
        assertEquals(cells("B1", "Q1", "C1", "Q2", "A2", "A1", "B2", 100, "A3", "A2", "B3", 200, "A4", "A3", "C4", 30),
                command(request(t, "E1")).getReportData().get(t));
    }

    @Test
    void filterHidesTheRowsOfOtherMembers() {
        long t = template("0", FIX);
        ReportExportDataRequest request = request(t, "E1");
        Map<String, List<MemberCondition>> filter = new HashMap<>();
        // Only Account A2 passes the filter. Rows A and A1 vanish, and the float keeps just A2 on
        // its first row 5. With no growth, area 2 stays at C9/B10.
        filter.put("Account", Collections.singletonList(new MemberCondition("A2", null, null, "10")));
        request.setFilterMemberList(new ArrayList<>(Collections.singletonList(filter)));
        assertEquals(cells("C2", "Q1", "D2", "Q2", "B5", "A2", "C5", 200, "C9", "Q1", "B10", "A2", "C10", 200),
                command(request).getReportData().get(t));
    }

    @Test
    void aFailingRequestEndsTheLoop() {
        long fixed = template("0", FIX);
        long dynamic = template("1", DYNAMIC);
        // Entity id 1 is no member of the org view, so this second request fails.
        ReportExportDataRequest unknownOrg = new ReportExportDataRequest(dynamic, 1L, orgView, process, 1L, ProcessTypeEnum.REPORT, data.modelId,
                false, false, pageMembers, null, "f", "s", ReportExportTypeEnum.EXPORT_DATA, true, true);
        // The second request's exception comes out of getReportData unchanged.
        KDBizException e = assertThrows(KDBizException.class, () -> command(request(fixed, "E1"), unknownOrg, request(dynamic, "E1")).getReportData());
        // The message names the org view id and the unknown org id 1.
        assertEquals("在组织视图“" + orgView + "”里找不到组织“1”。", e.getMessage());
    }

    @Test
    void valuesChangedInTheSpreadAreSavedToTheCube() {
        long t = template("0", FIX);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_exportbyorg");
        // The plugin is prepared in this order: view, initialize, process type, template model
        // with the default page members, import mode, then afterCreateNewData to lay out the
        // template before cells are edited.
        POIFixReportProcess plugin = new POIFixReportProcess(new DataSpreadContainer(), "", null, false);
        plugin.setView(new FormView(parameter));
        plugin.initialize();
        plugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        ITemplateModel model = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(t), null, orgView);
        plugin.setTemplateModel(ExportHelper.setDefaultPageDimMapToTemplateModel(pageMembers, model, ModelCacheContext.getOrCreate(data.modelId)));
        plugin.setImportData(true);
        plugin.afterCreateNewData(null);
        // Row and column indices are zero-based. Row 2, column 2 is C3 (A, Q1); row 3 is C4 (A1,
        // Q1); row 9 is C10, area 2's A2 in Q1. The empty string clears that value.
        plugin.cellValueUpdate(new CellValueEvent(Arrays.asList(value(2, "5"), value(3, "150"), value(9, ""))));
        plugin.beginSaveReportData();
        // A/Q1 now holds the 5 typed into the parent's row; A3/Q2 was not edited and keeps 30.
        assertEquals(new BigDecimal(5), cell("A", "Q1"));
        assertEquals(new BigDecimal(150), cell("A1", "Q1"));
        assertNull(cell("A2", "Q1"));
        assertEquals(new BigDecimal(30), cell("A3", "Q2"));
    }

    /**
     * One cell-change entry as CellValueEvent takes it, under keys r, c and v, always in column
     * index 2.
     */
    static Map<String, Object> value(int row, String value) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("r", row);
        cell.put("c", 2);
        cell.put("v", value);
        return cell;
    }
}
