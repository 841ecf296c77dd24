/*
 * Drives ExcelDynamicReportProcess through a shared DataExportCommandTest fixture and reads back
 * what it sends through an ExcelSpreadContainer. Each test opens the report in setUp from a
 * template built on LAYOUT and a report process saved with status 4. It then pushes cells, clicks
 * cells or saves, and checks the container's operate maps, the fixture's cube or the stored
 * process. Cells are addressed by zero-based r and c: row 0 and column 0 hold headers, row 1 is
 * the parent A, rows 2 to 4 are A1 to A3, and columns 1 and 2 are Q1 and Q2.
 */
package kd.epm.eb.formplugin.excel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** The Excel add-in's dynamic report, called as the product's Excel API calls it; rows A, A1..A3 (A's tree, indented), columns Q1, Q2. */
class ExcelDynamicReportProcessTest {

    /**
     * Entity E and Version V1 sit on the page, Account runs down the rows from A, and BudgetPeriod
     * runs across as Q1 then Q2. Only Q1 has a number format, so Q2 cells come back without fm.
     */
    static final String LAYOUT = "{\"pagedims\": {\"Entity\": \"E\", \"Version\": \"V1\"}, \"rowdims\": [\"Account\"],"
            + " \"coldims\": [\"BudgetPeriod\"], \"cols\": [[\"Q1\"], [\"Q2\"]], \"rows\": [[{\"member\": \"A\", \"range\": 90}]],"
            + " \"formats\": {\"Q1\": \"#,##0.00\"}}";

    /**
     * Builds the model, templates and cube; its data and cube are also read back by the
     * assertions.
     */
    final DataExportCommandTest base = new DataExportCommandTest();
    long template, process;
    /**
     * Collects what the report sends, and every assertion reads its operate maps. One container
     * serves every report opened within a test.
     */
    ExcelSpreadContainer container = new ExcelSpreadContainer();
    ExcelDynamicReportProcess report;

    /** The model, org view and cube of the report-data test (E1: A1/Q1 100, A2/Q1 200, A3/Q2 30). */
    @BeforeEach
    void open() {
        base.model();
        template = base.template("1", LAYOUT);
        // The save test later sees this status 4 replaced by 1.
        process = save("eb_reportprocess", "template", template, "status", "4");
        // Constructing the report opens it, so its cells are already in the container when a test
        // starts.
        report = new ExcelDynamicReportProcess(params(null), container);
    }

    /**
     * Open parameters for the current template, entity member E1 in the org view and the saved
     * process. The value carries pushed cells and is null on open.
     */
    ExcelOpenReportParams params(Object value) {
        ExcelOpenReportParams params = new ExcelOpenReportParams(template, base.data.memberId(base.entityDim, "E1"), base.orgView, process);
        params.setValue(value);
        return params;
    }

    /**
     * One pushed cell as the add-in sends it: a map of r, c and the text value v, alone in a list.
     */
    static List<Map<String, Object>> cell(int r, int c, String v) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("r", r);
        cell.put("c", c);
        cell.put("v", v);
        return Collections.singletonList(cell);
    }

    /**
     * Reduces to the last cell sent for the position, so a later send of the same cell wins;
     * returns null when nothing was sent there.
     */
    Map<String, Object> sent(int r, int c) {
        return ((List<Map<String, Object>>) container.getOperateMaps().get("cells")).stream()
                .filter(m -> m.get("r").equals(r) && m.get("c").equals(c)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void openRendersCubeValuesWithTheirFormatsAndTheIndentedRows() {
        // Column 0 carries member names, and A1 is the first row under A.
        assertEquals("A1", sent(2, 0).get("v"));
        assertEquals(new BigDecimal(100), sent(2, 1).get("v"));
        // Q1 values carry the Q1 format from LAYOUT.
        assertEquals("#,##0.00", sent(2, 1).get("fm"));
        assertEquals(new BigDecimal(30), sent(4, 2).get("v"));
        assertEquals(null, sent(4, 2).get("fm"));
        // A's row shows the totals of its children: Q1 is 100 + 200 = 300, and Q2 is just A3's 30.
        assertEquals(Arrays.asList(new BigDecimal(300), new BigDecimal(30)), Arrays.asList(sent(1, 1).get("v"), sent(1, 2).get("v")));
        // The partition numbers run one above the zero-based r of the cells sent: A, sent at r 1,
        // is listed as 2.
        Map<String, String> partition = new HashMap<>();
        partition.put("dimNumber", "Account");
        for (String[] m : new String[][]{{"A", "2"}, {"A1", "3"}, {"A2", "4"}, {"A3", "5"}}) {
            partition.put(m[0], m[1]);
        }
        assertEquals(partition, JSON.parseObject((String) container.getOperateMaps().get("rowpartitionDimMems"), Map.class));
        assertNotNull(report.getPageCache().get("spread_mananger_cache_key"));
        // The mutex key joins the template id, the entity member id and the process id with
        // underscores.
        assertEquals(template + "_" + base.data.memberId(base.entityDim, "E1") + "_" + process, report.getMutexKey());
    }

    /** Opex 6000: Staff 6100 (Wages 6110, Bonus 6120), Travel 6200; a parent shows the total of the leaves below it. */
    @Test
    void aRangeListsEachMemberBeforeTheMembersBelowItAndAParentTheirTotal() {
        // 6000 is a new root of the account dimension, with four members below it.
        base.data.member(base.accountDim, "6000", null);
        for (String[] m : new String[][]{{"6100", "6000"}, {"6110", "6100"}, {"6120", "6100"}, {"6200", "6000"}}) {
            base.data.member(base.accountDim, m[0], m[1]);
        }
        for (String[] v : new String[][]{{"6110", "Q1", "1200.5"}, {"6110", "Q2", "1250"}, {"6120", "Q1", "300"}, {"6200", "Q1", "480"},
                {"6200", "Q2", "215.75"}}) {
            base.cube.put(Arrays.asList("E1", v[0], v[1], "V1"), new BigDecimal(v[2]));
        }
        // template is reassigned before params, so the second report opens on 6000 instead of A.
        // It writes into the same container, which is why sent picks the last cell for a position.
        template = base.template("1", LAYOUT.replace("\"member\": \"A\"", "\"member\": \"6000\""));
        new ExcelDynamicReportProcess(params(null), container);
        Map<String, String> partition = new HashMap<>();
        partition.put("dimNumber", "Account");
        for (String[] m : new String[][]{{"6000", "2"}, {"6100", "3"}, {"6110", "4"}, {"6120", "5"}, {"6200", "6"}}) {
            partition.put(m[0], m[1]);
        }
        assertEquals(partition, JSON.parseObject((String) container.getOperateMaps().get("rowpartitionDimMems"), Map.class));
        // 6000/Q1 = 1200.5 + 300 + 480 = 1980.5 and 6000/Q2 = 1250 + 215.75 = 1465.75. Staff gives
        // 6100/Q1 = 1200.5 + 300 = 1500.5, and 6100/Q2 = 1250 is its only Q2 leaf value.
        assertEquals(Arrays.asList(new BigDecimal("1980.5"), new BigDecimal("1465.75"), new BigDecimal("1500.5"), new BigDecimal(1250)),
                Arrays.asList(sent(1, 1).get("v"), sent(1, 2).get("v"), sent(2, 1).get("v"), sent(2, 2).get("v")));
    }

    @Test
    void aPushedCellComesBackWithItsStyle() {
        // A1/Q1 lies in the Q1 column, so its returned style carries the Q1 format.
        report.cellValueUpdate(params(cell(2, 1, "150")));
        List<ExcelCellArea> styles = (List<ExcelCellArea>) container.getOperateMaps().get("cellStyle");
        assertEquals(Arrays.asList(2, 1, "#,##0.00"), Arrays.asList(styles.get(0).getRow(), styles.get(0).getCol(), styles.get(0).getStyle().getFm()));
        // A cell outside the laid-out grid still gets a style entry, only without a format.
        report.cellValueUpdate(params(cell(9, 5, "7")));
        styles = (List<ExcelCellArea>) container.getOperateMaps().get("cellStyle");
        assertEquals(Arrays.asList(9, 5, null), Arrays.asList(styles.get(0).getRow(), styles.get(0).getCol(), styles.get(0).getStyle().getFm()));
    }

    @Test
    void emptyRowsHiddenAreShownAgain() {
        // A3's only value was Q2 30, so blanking it leaves row 4 empty.
        report.cellValueUpdate(params(cell(4, 2, "")));
        report.hideShowEmptyRows(false);
        report.hideShowEmptyRows(true);
        // After both calls the container holds row 4 under hideRows and under showRows.
        assertEquals(Arrays.asList(Collections.singletonList(4), Collections.singletonList(4)),
                Arrays.asList(container.getOperateMaps().get("hideRows"), container.getOperateMaps().get("showRows")));
    }

    @Test
    void theSelectedCellShowsThePublishedRulesWritingIt() {
        // R1 on A1 and R2 on A2 have status 1, while R3 on A1 has status 0. A1 is expected to show
        // only R1, so a rule must have status 1 and A1 on its left side.
        rule("R1", "A1", "1");
        rule("R2", "A2", "1");
        rule("R3", "A1", "0");
        report.cellClick(new SpreadSelector(2, 1, 2, 1));
        report.viewComputeProcess(null);
        ExcelReportShowBizRuleBo rules = (ExcelReportShowBizRuleBo) container.getOperateMaps().get("ReportShowBizRuleBo");
        assertEquals(Collections.singletonList("R1"), rules.getBizRules().stream().map(RuleDto::getNumber).collect(Collectors.toList()));
        // Cleared so that the next check can't be satisfied by the entry left from the first
        // click.
        container.getOperateMaps().clear();
        // A3 appears only on the right side of the formulas, so no rule is shown for it and the
        // key stays unset.
        report.cellClick(new SpreadSelector(4, 1, 4, 1));
        report.viewComputeProcess(null);
        assertFalse(container.getOperateMaps().containsKey("ReportShowBizRuleBo"));
    }

    void rule(String number, String account, String status) {
        // The rule set writes the given account in the fixture's business model and dataset.
        // leftmembers names that account as JSON, and the formula reads A3.
        save("eb_bizruleset", "number", number, "model", base.data.modelId, "bizctrlrange", base.bm, "dataset", base.ds, "status", status,
                "formula", "[Account." + account + "]=[Account.A3]*2", "leftmembers", "{\"Account\":[\"" + account + "\"]}");
    }

    @Test
    void drillThroughGivesTheCellAsAQuerySolutionAndAHeaderCellAnError() {
        report.cellClick(new SpreadSelector(2, 1, 2, 1));
        report.drillthrough(null);
        List<AdHocSolutionDimMember> members = (List<AdHocSolutionDimMember>) container.getOperateMaps().get("SolutionDimMember");
        // Account is reported with location page even though it is a row dimension here; the
        // column member keeps col.
        assertEquals(Arrays.asList("Entity E1 page", "Version V1 page", "Account A1 page", "BudgetPeriod Q1 col"), members.stream()
                .map(m -> m.getDimension() + " " + m.getMember() + " " + m.getLocation()).collect(Collectors.toList()));
        assertEquals(base.ds, container.getOperateMaps().get("DatasetID"));
        assertEquals(base.orgView, ((Map<String, Long>) container.getOperateMaps().get("dimenstionViews")).get("Entity"));
        // Cell 0,0 is a header, so drill-through raises an error notification asking for a data
        // cell instead of building a solution.
        report.cellClick(new SpreadSelector(0, 0, 0, 0));
        report.drillthrough(null);
        assertEquals(Collections.singletonList("请选择报表的数据单元格。"), ((FormView) report.getView()).errorNotifications);
    }

    @Test
    void saveWritesTheChangedCellsAndMarksTheReportSaved() {
        report.cellValueUpdate(params(cell(2, 1, "150")));
        // The cube write already happens in this call, as the retry test shows; the save item
        // click follows the way the form sends it.
        report.beginSaveReportData();
        report.subAfterItemClick(new ItemClickEvent(report, "btn_save", "save"));
        assertEquals(new BigDecimal(150), base.cube.get(Arrays.asList("E1", "A1", "Q1", "V1")));
        assertEquals("1", container.getOperateMaps().get(ExcelApiCommon.KEY_SAVEDATAS));
        // The process moves from the status 4 set in setUp to 1.
        assertEquals("1", EntityStore.get("eb_reportprocess", process).getString("status"));
    }

    @Test
    void aBlankedCellIsClearedWhenTheSaveIsRetriedAfterTheStoreFailed() {
        report.cellValueUpdate(params(cell(2, 1, "")));
        // With an extra dimension on the cube the write throws IllegalArgumentException. Removing
        // the dimension lets the retry run against the cube as before.
        base.cube.getDimensions().add("Extra");
        assertThrows(IllegalArgumentException.class, report::beginSaveReportData);
        base.cube.getDimensions().remove("Extra");
        report.beginSaveReportData();
        // The blank pushed before the failed save was still pending, so the retry clears A1/Q1.
        assertNull(base.cube.get(Arrays.asList("E1", "A1", "Q1", "V1")));
    }
}
