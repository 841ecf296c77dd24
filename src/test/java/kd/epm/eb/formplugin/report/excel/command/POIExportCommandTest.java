/*
 * Runs whole Excel exports through POIExportCommand and the queued ReportExportConsumer against
 * the model built by DataExportCommandTest. Each result is opened from the temporary file cache
 * and compared sheet by sheet as "A1=text" strings. Setup stores export-info records and one
 * export log row; every export writes its status, file url, progress and error message to that
 * row, which log() reads back. Direct command runs hand the file to the client as a download
 * action, while consumer runs are read back through the url in the log.
 */
package kd.epm.eb.formplugin.report.excel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/** Reports exported to Excel: data, the fillable template, by organisation, the RPA workbook; the export log and the download. */
public class POIExportCommandTest {

    final DataExportCommandTest base = new DataExportCommandTest();
    long fixed, dynamic, logId;

    @BeforeEach
    void data() {
        base.model();
        fixed = base.template("0", DataExportCommandTest.FIX);
        dynamic = base.template("1", DataExportCommandTest.DYNAMIC);
        // Export-info record for the fixed template; tests exporting another fixed template save
        // one for it as well.
        base.save("eb_exportinfo", "template", fixed);
        logId = ID.genLongId();
        // Log row starting in status 0. Every export in a test updates this same row.
        DB.update(BgBaseConstant.epm, "insert into t_eb_exportfilelist (fid, fstatus, forder) values (?, '0', 3)", new Object[]{logId});
    }

    /**
     * Like DataExportCommandTest.request, but for E1 with a chosen export type and sheet name.
     * includePageDim true writes the page members into two rows above the areas, moving every area
     * down two rows.
     */
    ReportExportDataRequest request(long templateId, ReportExportTypeEnum type, String sheetName, boolean includePageDim) {
        return new ReportExportDataRequest(templateId, base.data.memberId(base.entityDim, "E1"), base.orgView, base.process, 1L,
                ProcessTypeEnum.REPORT, base.data.modelId, false, includePageDim, base.pageMembers, null, "f", sheetName, type, true, false);
    }

    /**
     * All requests go into one task tied to the log row.
     */
    ReportExportTaskRequest task(ReportExportDataRequest... requests) {
        ReportExportTaskRequest task = new ReportExportTaskRequest();
        task.setExportLogId(logId);
        task.setExportDataRequests(new ArrayList<>(Arrays.asList(requests)));
        return task;
    }

    /** status, url, progress, message of the export log */
    public static List<String> log(long logId) {
        // The columns come back as strings in the order status, url, progress, message.
        try (DataSet ds = DB.queryDataSet("t", BgBaseConstant.epm, "select fstatus, furl, fprogress, ferrormsg from t_eb_exportfilelist where fid = ?",
                new Object[]{logId})) {
            kd.bos.algo.Row row = ds.next();
            return Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3));
        }
    }

    /** The file the client was told to download. */
    public static InputStream download(POIExportCommand command) {
        // Expects the view's first client action to be a download whose second element is the
        // temp-file cache key, the same value the log stores as url.
        List<Object[]> actions = ((FormView) command.getFormView()).clientActions;
        assertEquals("download", actions.get(0)[0]);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) actions.get(0)[1]);
    }

    /** The sheet's non-empty cells as "A1=text" */
    public static List<String> cells(Sheet sheet) {
        List<String> cells = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Visits only rows and cells present in the sheet, row by row, and drops cells whose
        // formatted text is empty, so blank styled cells do not appear.
        for (Row row : sheet) {
            for (Cell cell : row) {
                String text = formatter.formatCellValue(cell);
                if (!text.isEmpty()) {
                    cells.add(cell.getAddress() + "=" + text);
                }
            }
        }
        return cells;
    }

    @Test
    void dataOfTwoReportsGoesToOneWorkbookOfUniqueSheets() throws IOException {
        String longName = "报表名称很长的一张预算报表，超过了三十一个字符的工作表名称限制";
        // Giving the float "rows": 2 makes it two template rows. With data in A1, A2 and A3 it
        // still renders three rows, so it adds one row where FIX's float adds two.
        long floatOfTwoRows = base.template("0", DataExportCommandTest.FIX.replace("\"range\": 40}", "\"range\": 40, \"rows\": 2}"));
        base.save("eb_exportinfo", "template", floatOfTwoRows);
        POIExportCommand command = new POIExportCommand(task(request(floatOfTwoRows, ReportExportTypeEnum.EXPORT_DATA, longName, true),
                request(dynamic, ReportExportTypeEnum.EXPORT_DATA, longName, false)));
        command.execute();
        try (XSSFWorkbook workbook = new XSSFWorkbook(download(command))) {
            assertEquals(2, workbook.getNumberOfSheets());
            // Excel limits sheet names to 31 characters: the first name is cut to 31, and the
            // duplicate to 30 plus the suffix 1.
            assertEquals(longName.substring(0, 31), workbook.getSheetName(0));
            assertEquals(longName.substring(0, 30) + "1", workbook.getSheetName(1));
            // The page members fill A1:B2, so area 1 starts at B4 instead of B2. Area 2 goes from
            // row 9, plus two page rows, plus one extra float row, to its header at row 12.
            assertEquals(Arrays.asList("A1=Entity", "B1=Version", "A2=E1", "B2=V1", "C4=Q1", "D4=Q2", "B5=A", "C5=300", "D5=30", "B6=A1", "C6=100", "B7=A1", "C7=100",
                    "B8=A2", "C8=200", "B9=A3", "D9=30", "C12=Q1", "B13=A2", "C13=200"), cells(workbook.getSheetAt(0)));
            // The dynamic request leaves page members out, so its sheet starts at A1 as in
            // DataExportCommandTest.
            assertEquals(Arrays.asList("B1=Q1", "C1=Q2", "A2=A1", "B2=100", "A3=A2", "B3=200", "A4=A3", "C4=30"), cells(workbook.getSheetAt(1)));
        }
        List<String> log = log(logId);
        // A finished direct run leaves status 2 and progress 99%, and the log url equals the
        // download key.
        assertEquals(Arrays.asList("2", "99%"), Arrays.asList(log.get(0), log.get(2)));
        assertEquals(((FormView) command.getFormView()).clientActions.get(0)[1], log.get(1));
    }

    /** Area at B2: rows A1 and a float area of two rows over A's descendants; columns the enum metrics M1 and M2. */
    static final String TEMPLATE = "{\"pagedims\": {\"Entity\": \"E\", \"Version\": \"V1\"}, \"areas\": [{\"start\": \"B2\", \"rowdims\": [\"Account\"],"
            + " \"coldims\": [\"Metric\"], \"cols\": [[\"M1\"], [\"M2\"]], \"rows\": [[\"A1\"], [{\"member\": \"A\", \"range\": 40, \"rows\": 2}]]}]}";

    /** The Metric dimension: M over the enum metrics M1 (高, 低) and M2 (优, 良, 差). */
    void enumMetrics() {
        long metric = base.data.dimension("Metric", "epm_metricmembertree");
        base.data.member(metric, "M", null);
        for (String[] items : new String[][]{{"M1", "高", "低"}, {"M2", "优", "良", "差"}}) {
            base.data.member(metric, items[0], "M");
            // M1 and M2 get the enum data type. Their items come from a separate
            // epm_metricmembertree record with the same number, whose enumentryentity rows list
            // them: two for M1, three for M2.
            base.data.set(metric, items[0], "fdatatype", DataTypeEnum.ENUMTP.getOIndex());
            DynamicObject enumMetric = BusinessDataServiceHelper.newDynamicObject("epm_metricmembertree");
            enumMetric.set("model", base.data.modelId);
            enumMetric.set("number", items[0]);
            enumMetric.set("name", items[0]);
            // Skips the first array entry, which is the metric number.
            for (String item : Arrays.asList(items).subList(1, items.length)) {
                DynamicObject row = enumMetric.getDynamicObjectCollection("enumentryentity").addNew();
                row.set("enumnumber", item);
                row.set("enumname", item);
            }
            EntityStore.save(enumMetric);
        }
    }

    @Test
    void theFillableTemplateCarriesItsHeaderPageMembersFloatMarkersAndDropDowns() throws IOException {
        enumMetrics();
        long template = base.template("0", TEMPLATE);
        base.save("eb_exportinfo", "template", template);
        POIExportCommand command = new POIExportCommand(task(request(template, ReportExportTypeEnum.EXPORT_TEMPLATE, "T0", false)));
        command.execute();
        try (XSSFWorkbook workbook = new XSSFWorkbook(download(command))) {
            Sheet sheet = workbook.getSheet("T0");
            assertEquals(Arrays.asList("A1=Kingdee", "B1=T0", "C1=T0", "D1=0", "E1=元", "F1=false", "B2=Entity", "C2=E1", "D2=E1", "B3=Version",
                    "C3=V1", "D3=V1", "A5=B2:D5", "D5=M1", "E5=M2", "C6=A1", "A7=B4", "A8=B5"), cells(sheet));
            // One list validation per enum column on the A1 row. M1's two items span $A$1:$A$2 of
            // the source sheet and M2's three items span $B$1:$B$3, each metric taking the next
            // column.
            assertEquals(Arrays.asList("D6 数据有效性数据源_0!$A$1:$A$2", "E6 数据有效性数据源_0!$B$1:$B$3"), sheet.getDataValidations().stream()
                    .map(v -> v.getRegions().getCellRangeAddress(0).formatAsString() + " " + v.getValidationConstraint().getFormula1())
                    .collect(Collectors.toList()));
            // Items run down one column per metric, and the source sheet is hidden.
            assertEquals(Arrays.asList("A1=高", "B1=优", "A2=低", "B2=良", "B3=差"), cells(workbook.getSheet("数据有效性数据源_0")));
            assertTrue(workbook.isSheetHidden(workbook.getSheetIndex("数据有效性数据源_0")));
            // The float's member sheet lists A's descendants by name and as number@name, with each
            // enum metric's items down their own column beside them. The rows are shared, so A3's
            // row holds only M2's third item.
            assertEquals(Arrays.asList("A1=T0", "A2=Account（名称）", "B2=Account（编码@名称）", "C2=M1", "D2=M2", "A3=A1", "B3=A1@A1", "C3=高",
                    "D3=优", "A4=A2", "B4=A2@A2", "C4=低", "D4=良", "A5=A3", "B5=A3@A3", "D5=差"), cells(workbook.getSheet("浮动成员范围")));
            // The notes sheet carries the helper's import description in its first cell.
            assertEquals(ExportTemplateHelper.floatTemplateImportDesc, workbook.getSheet("浮动模板导入注意事项").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void eachEnumMetricOfAFloatOverMetricsGetsItsOwnList() throws IOException {
        enumMetrics();
        // Here the float runs over Metric itself, so the members listed are M1 and M2, while the
        // item columns still list M1's two and M2's three items.
        long template = base.template("0", "{\"pagedims\": {\"Entity\": \"E\", \"Version\": \"V1\"}, \"areas\": [{\"start\": \"B2\", \"rowdims\": [\"Metric\"],"
                + " \"coldims\": [\"Account\"], \"cols\": [[\"A1\"]], \"rows\": [[{\"member\": \"M\", \"range\": 40, \"rows\": 2}]]}]}");
        base.save("eb_exportinfo", "template", template);
        POIExportCommand command = new POIExportCommand(task(request(template, ReportExportTypeEnum.EXPORT_TEMPLATE, "T0", false)));
        command.execute();
        try (XSSFWorkbook workbook = new XSSFWorkbook(download(command))) {
            // Row 5 holds only M2's third item, with no member beside it.
            assertEquals(Arrays.asList("A1=T0", "A2=Metric（名称）", "B2=Metric（编码@名称）", "C2=M1", "D2=M2", "A3=M1", "B3=M1@M1", "C3=高", "D3=优",
                    "A4=M2", "B4=M2@M2", "C4=低", "D4=良", "D5=差"), cells(workbook.getSheet("浮动成员范围")));
        }
    }

    /** By organisation from E over the scheme's orgs E1 (both templates) and E2 (the fixed one), dynamic first in the scheme. */
    ReportExportDataRequest byOrg(long orgId, Long... templateIds) {
        // V1's id from the model cache, stored both in the report processes and in the request.
        long version = ModelCacheContext.getOrCreate(base.data.modelId).getMember("Version", null, "V1").getId();
        long scheme = ID.genLongId();
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
        assign.set("scheme", scheme);
        // Entries get seq 1 for dynamic and 2 for fixed. That order gives the sheet order T1, T0
        // in E1's workbook.
        assign.getDynamicObjectCollection("entryentity").addNew().set("template", dynamic);
        assign.getDynamicObjectCollection("entryentity").get(0).set("seq", 1);
        assign.getDynamicObjectCollection("entryentity").addNew().set("template", fixed);
        assign.getDynamicObjectCollection("entryentity").get(1).set("seq", 2);
        long assignId = EntityStore.save(assign).getLong("id");
        // E1 gets reports for both templates and E2 only the fixed one, all for period 0, data
        // type 0 and V1.
        for (Object[] report : new Object[][]{{"E1", fixed}, {"E1", dynamic}, {"E2", fixed}}) {
            base.save("eb_reportprocess", "schemeassign", assignId, "entity", base.data.memberId(base.entityDim, (String) report[0]),
                    "template", report[1], "period", 0L, "datatype", 0L, "version", version);
        }
        ReportExportDataRequest request = new ReportExportDataRequest();
        request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
        request.setModelId(base.data.modelId);
        request.setEntityViewId(base.orgView);
        request.setEntityId(orgId);
        // Range ALL below the given org; from E the export reaches E1 and E2. The template id set
        // narrows the templates, and an empty set leaves nothing to export.
        request.setExportByOrgRange(RangeEnum.ALL);
        request.setSchemeId(scheme);
        request.setExportByOrgTemplateIdSet(new HashSet<>(Arrays.asList(templateIds)));
        request.setPeriodId(0L);
        request.setDataTypeId(0L);
        request.setVersionId(version);
        request.setProcessType(ProcessTypeEnum.REPORT);
        request.setFileName("按组织");
        return request;
    }

    @Test
    void byOrganisationTheQueuedExportZipsAWorkbookPerOrgOfTheScheme() throws IOException {
        // run() is called directly, so the whole by-org export finishes in this thread before the
        // log is read.
        new ReportExportConsumer(task(byOrg(base.data.memberId(base.entityDim, "E"), fixed, dynamic))).run();
        List<String> log = log(logId);
        assertEquals("2", log.get(0));
        Map<String, XSSFWorkbook> workbooks = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(log.get(1)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // IOUtils.toByteArray reads the current zip entry to its end, so the next
                // getNextEntry starts at the following entry.
                workbooks.put(entry.getName(), new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(zip))));
            }
        }
        // One workbook per org, named after the org's number and name joined by an underscore.
        assertEquals(Arrays.asList("E1_E1.xlsx", "E2_E2.xlsx"), new ArrayList<>(workbooks.keySet()));
        assertEquals(Arrays.asList("T1", "T0"), Arrays.asList(workbooks.get("E1_E1.xlsx").getSheetName(0), workbooks.get("E1_E1.xlsx").getSheetName(1)));
        // E2's sheet shows its own 999 for A, for A1 and for a single float row. Area 2 lands at
        // C11 because two page rows are added and the float does not grow, and A2 shows no value
        // since E2 stores none.
        assertEquals(Arrays.asList("A1=Entity", "B1=Version", "A2=E2", "B2=V1", "C4=Q1", "D4=Q2", "B5=A", "C5=999", "B6=A1", "C6=999", "B7=A1", "C7=999",
                "C11=Q1", "B12=A2"), cells(workbooks.get("E2_E2.xlsx").getSheetAt(0)));
    }

    @Test
    void theRpaWorkbookKeepsTheRowsOfTheFloatAreasHoldingData() {
        POIExportCommand command = new POIExportCommand(task(request(fixed, ReportExportTypeEnum.EXPORT_DATA, "T0", false)));
        // The RPA caller returns one workbook here, and the float range stays 5~7 because this
        // request leaves page members out.
        List<Workbook> workbooks = command.writeToWorkbookV1(POIExportCallerEnum.RPA);
        assertEquals(1, workbooks.size());
        assertEquals(Collections.singletonMap(fixed, Collections.singletonMap(0, "5~7")), command.getFloatRowRangeMap());
    }

    /**
     * Runs the consumer and expects status 3 with the message wrapped in the failure text,
     * followed by the current request's trace id.
     */
    void assertFailed(ReportExportTaskRequest task, String message) {
        new ReportExportConsumer(task).run();
        assertEquals(Arrays.asList("3", "导出失败，请联系管理员处理：" + message + ", " + RequestContext.get().getTraceId() + "。"),
                Arrays.asList(log(logId).get(0), log(logId).get(3)));
    }

    @Test
    void refusalsAndReportsOverTheSizeLimitEndTheExportLog() {
        // A template record with no layout data, which the export refuses by name.
        long unpreviewed = base.save("eb_templateentity", "number", "T9", "templatetype", "0");
        assertFailed(task(request(fixed, ReportExportTypeEnum.EXPORT_DATA, "T0", false), request(unpreviewed, ReportExportTypeEnum.EXPORT_DATA, "T9", false)),
                "请前往预算体系-预算模板列表，对模板“T9”进行预览、发布或模板升级后再导出。");
        ReportExportDataRequest first = request(fixed, ReportExportTypeEnum.EXPORT_DATA, "T0", false);
        // The limit set on the first request applies to the whole two-request task.
        first.setMaxExportSheet(1);
        assertFailed(task(first, request(dynamic, ReportExportTypeEnum.EXPORT_DATA, "T1", false)), "导出数量超过了最大数量1限制，请减少导出报表数。");
        // Org id 1 is not in the org view.
        assertFailed(task(byOrg(1L, fixed)), "导出的组织不存在。");
        // With no template ids, the scheme yields no report to export.
        assertFailed(task(byOrg(base.data.memberId(base.entityDim, "E"))), "暂无可导出报表。");

        first = request(fixed, ReportExportTypeEnum.EXPORT_DATA, "T0", false);
        // The T0 report has more than 5 cells. The log gets status 5 and a message naming its
        // template and org, yet a url ending in f.xlsx is still written.
        first.setMaxExportSize(5);
        new ReportExportConsumer(task(first, request(dynamic, ReportExportTypeEnum.EXPORT_DATA, "T1", false))).run();
        List<String> log = log(logId);
        assertEquals(Arrays.asList("5", "报表：模板：T0 T0，组织：E1 E1 超过单个报表导出的最大单元格限制5，不允许导出。"), Arrays.asList(log.get(0), log.get(3)));
        assertTrue(log.get(1).endsWith("/f.xlsx"));
    }
}
