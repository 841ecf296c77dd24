/*
 * Builds a small model with a cube, a fixed template and a dynamic one, then drives report import
 * end to end. exported() runs POIExportCommand to turn templates into a workbook, and filled()
 * edits its cells. importFiles() uploads the bytes in the bgm_reportimportdata dialog, clicks OK
 * and feeds the returned map to BgmReportImportDataTask. Each test then checks the cube through
 * cell(), a report process status, the export log row logId, or the error workbook through
 * errorLog(). model() rebuilds the shared fields before every test.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommandTest;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.olap.service.CubeStore;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/** The import dialog, the import of templates exported fillable (EXPORT_TEMPLATE) and filled in into the cube, and its error log. */
class ReportImportTest {

    static final long USER = 7_700_017L;
    /**
     * The page members shared by both layouts and by pageMembers, so exported sheets and the
     * dialog agree on E1, V1 and M1.
     */
    static final String PAGE = "\"pagedims\": {\"Entity\": \"E1\", \"Version\": \"V1\", \"Metric\": \"M1\"}";
    /**
     * Ends with the rows key left open, so each layout appends its own rows array.
     */
    static final String COLS = "\"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"], \"cols\": [[\"Q1\"], [\"Q2\"]], \"rows\": ";
    /** Area B2:D3: a float over A's descendants, columns Q1, Q2; area B5:D6 below it: row B1. */
    static final String FIX = "{" + PAGE + ", \"areas\": [{\"start\": \"B2\", " + COLS + "[[{\"member\": \"A\", \"range\": 40, \"rangeType\": \"1\"}]]},"
            + " {\"start\": \"B5\", " + COLS + "[[\"B1\"]]}]}";
    /** A row per child of A from A2, columns Q1, Q2 from B1. */
    static final String DYNAMIC = "{" + PAGE + ", " + COLS + "[[{\"member\": \"A\", \"range\": 20}]]}";

    final DataExportCommandTest base = new DataExportCommandTest();
    ModelTestData data;
    /**
     * logId is the export log row that the dialog passes on as errorFileId, and that the tests
     * read back with POIExportCommandTest.log.
     */
    long entityDim, orgView, ds, fixed, dynamic, e1Process, logId;
    /**
     * Maps a dimension name to its id, for signInWriter to look up members.
     */
    final Map<String, Long> dims = new HashMap<>();
    final Map<String, String> pageMembers = new HashMap<>();
    CubeStore.Cube cube;

    /**
     * The export test's members are reused: entity E with children E1 and E2, accounts under A,
     * periods Q1 and Q2 under FY, and version V1.
     */
    @BeforeEach
    void model() {
        RequestContext.signIn(USER, "r17");
        // the export test's members, org view and business model; here also a Metric M1, accounts B, B1, and a dataset of its own
        base.members();
        data = base.data;
        entityDim = base.entityDim;
        orgView = base.orgView;
        long metric = data.dimension("Metric", "epm_metricmembertree");
        // Ids and names are in the same order, which is also the coordinate order put() and cell()
        // use.
        long[] ids = {entityDim, base.accountDim, base.periodDim, base.versionDim, metric};
        List<String> names = Arrays.asList("Entity", "Account", "BudgetPeriod", "Version", "Metric");
        for (int i = 0; i < ids.length; i++) {
            dims.put(names.get(i), ids[i]);
        }
        data.member(base.accountDim, "B", null);
        data.member(base.accountDim, "B1", "B");
        data.member(metric, "M1", null);
        data.set(metric, "M1", "fdatatype", "1");
        ds = data.dataset("DS", base.bm, ids);
        data.manager(USER);
        cube = CubeStore.getOrCreate(data.modelId, ds, names);
        // Starting values the tests trace against: A1 is 100 in Q1 and 40 in Q2, A2 is 200 in Q1,
        // and B1 is 30 in Q2. Other cells are empty.
        put("A1", "Q1", 100);
        put("A2", "Q1", 200);
        put("A1", "Q2", 40);
        put("B1", "Q2", 30);
        // Template type "0" is the fixed layout FIX, and "1" is the dynamic layout DYNAMIC.
        fixed = template("TF", "0", FIX);
        dynamic = template("TD", "1", DYNAMIC);
        // E1's report of the fixed template starts in status "4". The fixed and dynamic tests
        // expect "1" after a successful import.
        e1Process = save("eb_reportprocess", "model", data.modelId, "template", fixed, "entity", data.memberId(entityDim, "E1"),
                "period", 0L, "datatype", 0L, "version", data.memberId(base.versionDim, "V1"), "status", "4");
        logId = ID.genLongId();
        // The log row is inserted directly with status '0', so the import task has a row to update
        // progress and the error file into.
        DB.update(BgBaseConstant.epm, "insert into t_eb_exportfilelist (fid, fstatus) values (?, '0')", new Object[]{logId});
        pageMembers.put("Entity", "E1");
        pageMembers.put("Version", "V1");
        pageMembers.put("Metric", "M1");
    }

    void put(String account, String period, int value) {
        // Coordinates follow the dataset's dimension order: Entity, Account, BudgetPeriod,
        // Version, Metric.
        cube.put(Arrays.asList("E1", account, period, "V1", "M1"), new BigDecimal(value));
    }

    /** The cube's value of E1 as plain text; null when empty. */
    String cell(String account, String period) {
        Object value = cube.get(Arrays.asList("E1", account, period, "V1", "M1"));
        // stripTrailingZeros alone would turn 100 into 1E+2, and toPlainString turns it back into
        // "100".
        return value == null ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    long template(String number, String type, String layout) {
        // dataunit "0" is the unit the dialog is told the report uses. A sheet with another unit
        // in D1 is refused.
        return save("eb_templateentity", "number", number, "name", number, "templatetype", type, "model", data.modelId,
                "bizmodel", base.bm, "dataset", ds, "dataunit", "0", "data", layout);
    }

    /** The report page's parameters of the dialog: importing into E1's report of template TF from a task. */
    Map<String, Object> single() {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", data.modelId);
        params.put("importType", "IMPORT_SINGLE");
        params.put("processType", "task");
        // A task process of an enabled task is saved here, since processType "task" needs one.
        params.put("taskProcessId", save("eb_taskprocess", "task", save("eb_task", "enable", true)));
        params.put("entityId", data.memberId(entityDim, "E1"));
        params.put("entityViewId", orgView);
        params.put("versionId", EntityStore.get("eb_reportprocess", e1Process).getLong("version"));
        params.put("reportProcessId", e1Process);
        params.put("templateNumber", "TF");
        params.put("dataUnit", "0");
        params.put("errorFileId", logId);
        // A copy of pageMembers is serialized, so later changes to the field do not reach the
        // parameters.
        params.put("defaultPageDimMap", SerializationUtils.serializeToBase64(new HashMap<>(pageMembers)));
        return params;
    }
    /**
     * Set by batch(): the report process that the batch import is expected to move to status "1".
     */
    long schemeProcess;
    /**
     * Read by dialog(). One test lowers it to 1 to make a two-sheet file too big.
     */
    int maxSheets = 10;

    /** The parameters of a batch import from the report scheme's list, E (E1's parent) chosen in its org tree. */
    Map<String, Object> batch() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rptscheme");
        scheme.set("id", ID.genLongId());
        scheme.set("status", true);
        EntityStore.save(scheme);
        // Assigning the scheme links the report process created below to it, which is how a batch
        // import finds its report.
        long assign = save("eb_schemeassign", "scheme", scheme);
        Map<String, Object> params = single();
        // The scheme's report uses the dynamic template for E1, in the same version as single().
        schemeProcess = save("eb_reportprocess", "model", data.modelId, "template", dynamic, "entity", data.memberId(entityDim, "E1"),
                "period", 0L, "datatype", 0L, "version", params.get("versionId"), "status", "4", "schemeassign", assign);
        // The single-report keys are dropped, so the batch import must resolve template, report
        // and page members from the scheme and each sheet.
        for (String key : new String[]{"taskProcessId", "reportProcessId", "templateNumber", "dataUnit", "defaultPageDimMap"}) {
            params.remove(key);
        }
        params.put("importType", "IMPORT_BATCH");
        params.put("processType", "report");
        params.put("schemeId", scheme.getLong("id"));
        // E is E1's parent, so E1's report is reached through the chosen org.
        params.put("entityId", data.memberId(entityDim, "E"));
        return params;
    }

    /** The import dialog opened with the page's parameters, its fields at their defaults. */
    FormView dialog(Map<String, Object> params) {
        // The dialog is opened with a parent view, and the limits are set after opening so they
        // replace its defaults.
        FormView view = FormView.open("bgm_reportimportdata", params, new FormView());
        view.getModel().setValue("maxsheet", maxSheets);
        view.getModel().setValue("maxcell", 100000);
        view.getModel().setValue("timeout", 3600);
        return view;
    }

    /** The files uploaded in the dialog, OK clicked, the import task run with what the dialog returned. */
    @SuppressWarnings("unchecked")
    ImportExcelResult importFiles(Map<String, Object> params, String dataType, byte[]... files) {
        FormView view = dialog(params);
        view.getModel().setValue("importdatatype", dataType);
        // maxfile is raised to the number of files. With the default, a second upload is refused,
        // as the OK test shows.
        view.getModel().setValue("maxfile", files.length);
        for (int i = 0; i < files.length; i++) {
            // Files are named a.xlsx, b.xlsx and so on in upload order; the sheet-limit message
            // quotes these names.
            view.<AttachmentPanel>getControl("attachmentpanelap").upload((char) ('a' + i) + ".xlsx", new ByteArrayInputStream(files[i]));
        }
        view.click("btnok");
        BgmReportImportDataTask task = new BgmReportImportDataTask();
        // The task receives exactly the map the dialog returned from OK, so the dialog-to-task
        // handoff is part of what is tested.
        task.execute(null, (Map<String, Object>) view.getReturnData());
        return task.getResult();
    }

    /** The workbook that the export (EXPORT_TEMPLATE) makes of these templates for E1 with its cube values, a sheet "S<n>" each. */
    XSSFWorkbook exported(long... templates) throws IOException {
        ArrayList<ReportExportDataRequest> requests = new ArrayList<>();
        for (long t : templates) {
            // An export info row is saved per template before its request is built.
            save("eb_exportinfo", "template", t);
            // Sheets are named from the running list size, so the first template gives S1 and the
            // second S2. A template passed twice therefore gives two sheets.
            requests.add(new ReportExportDataRequest(t, data.memberId(entityDim, "E1"), orgView, e1Process, 1L, ProcessTypeEnum.REPORT, data.modelId,
                    false, false, pageMembers, null, "f", "S" + (requests.size() + 1), ReportExportTypeEnum.EXPORT_TEMPLATE, true, true));
        }
        ReportExportTaskRequest task = new ReportExportTaskRequest();
        task.setExportLogId(ID.genLongId());
        task.setExportDataRequests(requests);
        POIExportCommand command = new POIExportCommand(task);
        command.execute();
        // The command's output is read back as a workbook, so tests can edit and re-upload it.
        return new XSSFWorkbook(POIExportCommandTest.download(command));
    }

    /** The workbook with these cells set ("S1!C2", value; null blanks the cell), as the uploaded file. */
    static byte[] filled(XSSFWorkbook book, Object... cells) throws IOException {
        // Cells come in pairs of a reference and a value, so an odd count would fail on the last
        // index.
        for (int i = 0; i < cells.length; i += 2) {
            CellReference ref = new CellReference((String) cells[i]);
            Sheet sheet = book.getSheet(ref.getSheetName());
            // Rows that are empty in the exported sheet do not exist yet and are created before
            // the cell is set.
            Row row = sheet.getRow(ref.getRow()) == null ? sheet.createRow(ref.getRow()) : sheet.getRow(ref.getRow());
            Cell cell = row.getCell(ref.getCol(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            if (cells[i + 1] instanceof Number) {
                // All numbers are stored as doubles, since spreadsheet numeric cells hold doubles.
                cell.setCellValue(((Number) cells[i + 1]).doubleValue());
            } else if (cells[i + 1] == null) {
                cell.setBlank();
            } else {
                cell.setCellValue((String) cells[i + 1]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook passed in is changed in place, then written out as the upload bytes.
        book.write(out);
        return out.toByteArray();
    }

    /** The texts of column A of each sheet of the error log, "sheet!A<row>=text". */
    static List<String> errorLog(ImportExcelResult result) throws IOException {
        List<String> texts = new ArrayList<>();
        // The error file is fetched from the temp file cache under the URL the result carries. It
        // fails if the result has none.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream((String) result.getData().get("errorFileUrl")))) {
            for (Sheet sheet : book) {
                // Only column A is kept, where the error workbook puts each message. Example: a
                // sheet error lands as S1!A1 and the sheet's old first row as S1!A2.
                POIExportCommandTest.cells(sheet).stream().filter(c -> c.matches("A\\d+=.*")).forEach(c -> texts.add(sheet.getSheetName() + "!" + c));
            }
        }
        return texts;
    }

    @Test
    void okReturnsTheUploadedFilesAndTheImportOptionsToTheReport() {
        FormView view = dialog(single());
        // Import data type "2" is passed through as importDataType in customParams, alongside
        // maxsheet and modelId.
        view.getModel().setValue("importdatatype", "2");
        view.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        view.click("btnok");
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        Map<?, ?> params = (Map<?, ?>) back.get("customParams");
        assertEquals("2", params.get("importDataType"));
        assertEquals(10, params.get("maxsheet"));
        assertEquals(data.modelId, params.get("modelId"));
        // fileUrl is a JSON list holding one entry per uploaded file.
        assertEquals(1, SerializationUtils.<List<?>>fromJsonString((String) back.get("fileUrl"), List.class).size());
        assertTrue(view.isClosed());

        FormView empty = dialog(single());
        // Clicking OK with nothing uploaded is refused before the dialog closes.
        assertEquals("请上传Excel文档。", assertThrows(KDBizException.class, () -> empty.click("btnok")).getMessage());
        for (int i = 0; i < 2; i++) {
            empty.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        }
        // Without maxfile being raised, two uploads are refused.
        assertEquals("数据导入仅允许上传1个文件。", assertThrows(KDBizException.class, () -> empty.click("btnok")).getMessage());
        Map<String, Object> noModel = single();
        noModel.remove("modelId");
        FormView orphan = dialog(noModel);
        orphan.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        // Without modelId in the parameters, OK is refused even though a file was uploaded.
        assertEquals("请选择体系。", assertThrows(KDBizException.class, () -> orphan.click("btnok")).getMessage());
    }

    @Test
    void theExportedFixedTemplateFilledWithAnInsertedFloatRowIsImportedIntoItsReport() throws IOException {
        XSSFWorkbook book = exported(fixed);
        Sheet sheet = book.getSheet("S1");
        // In the exported sheet, each area gets a marker row: its range in column A and the column
        // members in D and E. Each float row carries B3 in column A, its member in C and its
        // values. The fixed row of the second area has no marker in column A.
        assertEquals(Arrays.asList("A6=B2:D3", "D6=Q1", "E6=Q2", "A7=B3", "C7=A1", "D7=100", "E7=40", "A8=B3", "C8=A2", "D8=200", "A10=B5:D6",
                "D10=Q1", "E10=Q2", "C11=B1", "E11=30"), POIExportCommandTest.cells(sheet).subList(15, 30));
        // A row inserted inside the float for A3; A1's Q2 blanked; A2's Q1 and, in the area below, B1's Q1 set
        sheet.shiftRows(7, sheet.getLastRowNum(), 1);
        // Type "1" leaves the value of a blank cell, so E7 keeps 40. The new row names A3 in C8
        // with 35 under Q2. D9 is A2's Q1, and D12 is B1's Q1.
        ImportExcelResult result = importFiles(single(), "1", filled(book, "S1!E7", null, "S1!C8", "A3@A3", "S1!E8", 35, "S1!D9", 250, "S1!D12", 5));
        assertEquals(true, result.getData().get("success"));
        assertEquals(Arrays.asList("100", "40", "250", "35", "5", "30"),
                Arrays.asList(cell("A1", "Q1"), cell("A1", "Q2"), cell("A2", "Q1"), cell("A3", "Q2"), cell("B1", "Q1"), cell("B1", "Q2")),
                "a blank cell leaves the value");
        assertEquals("1", EntityStore.get("eb_reportprocess", e1Process).getString("status"));
        // The log row's first three values: a count, no error file, and 100% progress.
        assertEquals(Arrays.asList("6", null, "100%"), POIExportCommandTest.log(logId).subList(0, 3));
    }

    @Test
    void theExportedDynamicTemplateOfAnOrgOfTheSchemeIsImportedInBatchBlanksClearing() throws IOException {
        // On the dynamic sheet rows 6 to 8 are A1 to A3, with Q1 in C and Q2 in D. With type "2",
        // blanking D6 and C7 clears A1's Q2 (40) and A2's Q1 (200).
        ImportExcelResult result = importFiles(batch(), "2", filled(exported(dynamic), "S1!C6", 7, "S1!D6", null, "S1!C7", null, "S1!D8", 9));
        assertEquals(true, result.getData().get("success"));
        assertEquals(Arrays.asList("7", null, null, "9", "30"),
                Arrays.asList(cell("A1", "Q1"), cell("A1", "Q2"), cell("A2", "Q1"), cell("A3", "Q2"), cell("B1", "Q2")));
        assertEquals("1", EntityStore.get("eb_reportprocess", schemeProcess).getString("status"));
        assertEquals(Arrays.asList("6", null, "100%"), POIExportCommandTest.log(logId).subList(0, 3));
    }

    @Test
    void sheetAndCellErrorsGoToTheErrorLogWhoseUrlTheResultCarries() throws IOException {
        // b.xlsx, clean, holds a sheet S1 too
        ImportExcelResult result = importFiles(batch(), "1", filled(exported(dynamic, dynamic), "S1!A1", "Kingdoo", "S2!C6", 8, "S2!D7", "abc"),
                filled(exported(dynamic), "S1!C6", null, "S1!D8", 9));
        assertEquals(false, result.getData().get("success"));
        assertEquals("导入失败，详情查看错误日志。", result.getData().get("errorMessage"));
        assertEquals("failed", result.getCode());
        // A sheet error shifts the sheet down one row under the message, so S1's old A1 shows at
        // A2. S2 has no sheet error, so its cell error is logged on its own row, 7.
        assertEquals(Arrays.asList("S1!A1=非法的导入模板", "S1!A2=Kingdoo", "S2!A7=“E7”单元格只能填写数字，请重新填写。"),
                errorLog(result));
        // 8 comes from S2 of the first file. b.xlsx's blank C6 leaves it, and b.xlsx sets A3's Q2
        // to 9.
        assertEquals("8", cell("A1", "Q1"), "the other cells are imported");
        assertEquals("200", cell("A2", "Q1"));
        assertEquals("9", cell("A3", "Q2"));
        assertEquals(Arrays.asList("7", result.getData().get("errorFileUrl"), "100%"), POIExportCommandTest.log(logId).subList(0, 3));
    }

    @Test
    void refusalsOfFilesSheetsAndCells() throws IOException {
        // Bytes that are not a workbook, and no bytes at all, get the same file format message.
        assertEquals("上传的文件格式不正确，请上传excel文件。", importFiles(single(), "1", "a,b".getBytes()).getData().get("errorMessage"));
        assertEquals("上传的文件格式不正确，请上传excel文件。", importFiles(single(), "1", new byte[0]).getData().get("errorMessage"));
        maxSheets = 1;
        // A file over the sheet limit is refused as a whole, with its name and sheet count in the
        // message.
        assertEquals("每个Excel最大允许导入1个Sheet页签，a.xlsx存在2个Sheet页签。",
                importFiles(batch(), "1", filled(exported(dynamic, dynamic))).getData().get("errorMessage"));
        maxSheets = 10;
        // Writing E2 into C2 changes a page member, so the sheet is refused. Its column A texts
        // follow, all one row lower.
        assertEquals(Arrays.asList("S1!A1=请检查导入模板中的页面维“Entity”与当前报表是否一致。", "S1!A2=Kingdee", "S1!A7=B2:D3", "S1!A8=B3",
                "S1!A9=B3", "S1!A11=B5:D6"),
                errorLog(importFiles(single(), "1", filled(exported(fixed), "S1!C2", "E2"))));

        Map<String, Object> batch = batch();
        DynamicObject readOnly = EntityStore.get("eb_templateentity", template("TR", "1", DYNAMIC));
        readOnly.set("isreadonly", true);
        EntityStore.save(readOnly);
        // S1 and S2 name an unknown template and the read-only one in B1. S3 writes 9 into A1's
        // and A2's Q1, and S4 sets a unit in D1.
        byte[] file = filled(exported(dynamic, dynamic, dynamic, dynamic), "S1!B1", "TX", "S2!B1", "TR", "S3!C6", 9, "S3!C7", 9, "S4!D1", "1");
        // The file is exported before switching users. The writer then holds rights on every
        // dimension, but only read on A2.
        signInWriter(null);
        assertEquals(Arrays.asList("S1!A1=导入模板中B1单元格的模板编码对应的模板不存在", "S1!A2=Kingdee", "S2!A1=当前模板为只读模板，不允许导入数据。",
                "S2!A2=Kingdee", "S3!A7=“D7”单元格存在无编辑权限的成员“A2”，无法导入。", "S4!A1=Excel模板中“D1”单元格设置的单位与报表的单位不一致，请检查。",
                "S4!A2=Kingdee"), errorLog(importFiles(batch, "1", file)));
        // Of S3's two cells only A1's is imported, and A2 keeps 200.
        assertEquals("9", cell("A1", "Q1"));
        assertEquals("200", cell("A2", "Q1"));
    }

    @Test
    void aPageMemberTheUserMayNotReadRefusesTheSheet() throws IOException {
        byte[] file = filled(exported(dynamic), "S1!C6", 8);
        Map<String, Object> batch = batch();
        // Without rights on Metric, the sheet's page member M1 is refused, and A1's Q1 stays 100.
        signInWriter("Metric");
        assertEquals(Arrays.asList("S1!A1=没有页面维度“Metric”的成员“M1”的权限。", "S1!A2=Kingdee"), errorLog(importFiles(batch, "1", file)));
        assertEquals("100", cell("A1", "Q1"));
    }

    @Test
    void aCellErrorBeforeASheetErrorIsNotedOnTheRowOfItsData() throws IOException {
        DynamicObject template = EntityStore.get("eb_templateentity", fixed);
        // The second area becomes a float over B's descendants with two rows, so its exported
        // float rows get markers in column A.
        template.set("data", FIX.replace("[[\"B1\"]]", "[[{\"member\": \"B\", \"range\": 40, \"rangeType\": \"1\", \"rows\": 2}]]"));
        EntityStore.save(template);
        // the second area's float (B6:B7) unmarked: a sheet error after the first area's bad cell; the sheet's rows are logged one row down
        ImportExcelResult result = importFiles(single(), "1", filled(exported(fixed), "S1!D7", "abc", "S1!A12", null));
        // The cell error in D7 is found before the sheet error, and is logged one row down, at A8,
        // because the sheet is shifted under the message.
        assertEquals(Arrays.asList("S1!A1=未找到浮动区域“B6:B7”，请重新导出模板，填写数据后再导入。", "S1!A8=“E7”单元格只能填写数字，请重新填写。"), errorLog(result));
    }

    @Test
    void aSheetThatCannotBeReadIsLoggedAndTheNextImported() throws IOException {
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(filled(exported(dynamic, dynamic), "S2!C6", 8)));
             ZipOutputStream out = new ZipOutputStream(broken)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Entries are copied one by one, but the first sheet's XML is replaced by an
                // unclosed fragment, so S1 cannot be parsed while S2 stays intact.
                out.write(entry.getName().endsWith("sheet1.xml") ? "<worksheet><sheetData>".getBytes() : IOUtils.toByteArray(in));
            }
        }
        ImportExcelResult result = importFiles(batch(), "1", broken.toByteArray());
        assertEquals(false, result.getData().get("success"));
        assertEquals(Arrays.asList("S1!A1=上传的文件格式不正确，请上传excel文件。"), errorLog(result));
        // S2 is still imported after S1 fails to read.
        assertEquals("8", cell("A1", "Q1"));
    }

    /** USER + 1 signed in, with the right to edit the members of the page, rows and columns (A2 only read), the dimension given left out. */
    void signInWriter(String without) {
        // The member rights below are saved for the user who is signed in here, so any import that
        // follows runs with them.
        RequestContext.signIn(USER + 1, "writer");
        long bizModel = EntityStore.get("eb_dataset", ds).getLong("businessmodel");
        for (String[] members : new String[][]{{"Entity", "E", "E1", "E2"}, {"Account", "A", "A1", "A2", "A3"}, {"BudgetPeriod", "FY", "Q1", "Q2"},
                {"Version", "V1"}, {"Metric", "M1"}}) {
            // The first element of each row is the dimension name. For the dimension left out, the
            // loop starts at the row's length and grants nothing.
            for (int i = members[0].equals(without) ? members.length : 1; i < members.length; i++) {
                // Entity rights are saved under the org view and the others without one. A2 gets
                // read rights and every other member the value 3.
                DimMembPermHelper.savePermVal(data.modelId, bizModel, "Entity".equals(members[0]) ? orgView : null, members[0], USER + 1,
                        data.memberId(dims.get(members[0]), members[i]), "A2".equals(members[i]) ? DimMembPermType.READ.getDivNum() : (byte) 3);
            }
        }
    }
}
