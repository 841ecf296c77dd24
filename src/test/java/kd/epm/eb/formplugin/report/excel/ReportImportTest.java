package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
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
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.olap.service.CubeStore;

/** The import dialog, the import of filled-in templates into the cube, and its error log. */
class ReportImportTest {

    static final long USER = 7_700_017L;
    static final String PAGE = "\"pagedims\": {\"Entity\": \"E1\", \"Version\": \"V1\", \"Metric\": \"M1\"}";
    /** Area B2:D4: Account rows A1 and a float over A's descendants, columns Q1, Q2. */
    static final String FIX = "{" + PAGE + ", \"areas\": [{\"start\": \"B2\", \"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"],"
            + " \"cols\": [[\"Q1\"], [\"Q2\"]], \"rows\": [[\"A1\"], [{\"member\": \"A\", \"range\": 40, \"rangeType\": \"1\"}]]}]}";
    /** A row per child of A from A2, columns Q1, Q2 from B1. */
    static final String DYNAMIC = "{" + PAGE + ", \"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"],"
            + " \"cols\": [[\"Q1\"], [\"Q2\"]], \"rows\": [[{\"member\": \"A\", \"range\": 20}]]}";
    static final String[] PAGE_MEMBERS = {"Entity", "E1", "Version", "V1", "Metric", "M1"};

    ModelTestData data;
    long entityDim, orgView, ds, fixed, dynamic, e1Process, logId;
    final Map<String, Long> dims = new HashMap<>();
    CubeStore.Cube cube;

    @BeforeEach
    void model() {
        RequestContext.signIn(USER, "r17");
        data = new ModelTestData("bgm");
        for (String dim : new String[]{"Entity", "Account", "BudgetPeriod", "Version", "Metric"}) {
            dims.put(dim, data.dimension(dim, "epm_" + ("BudgetPeriod".equals(dim) ? "period" : dim.toLowerCase()) + "membertree"));
        }
        entityDim = dims.get("Entity");
        long account = dims.get("Account");
        long period = dims.get("BudgetPeriod");
        long version = dims.get("Version");
        long metric = dims.get("Metric");
        data.member(entityDim, "E", null);
        data.member(entityDim, "E1", "E");
        data.member(entityDim, "E2", "E");
        data.member(account, "A", null);
        for (String a : new String[]{"A1", "A2", "A3"}) {
            data.member(account, a, "A");
        }
        data.member(period, "FY", null);
        data.member(period, "Q1", "FY");
        data.member(period, "Q2", "FY");
        data.member(version, "V1", null);
        data.member(metric, "M1", null);
        data.set(metric, "M1", "fdatatype", "1");
        orgView = data.view(entityDim, "EV", 0L);
        data.viewMember(orgView, "E", null);
        data.viewMember(orgView, "E1", "E");
        data.viewMember(orgView, "E2", "E");
        long bm = data.businessModel("BM", orgView);
        ds = data.dataset("DS", bm, entityDim, account, period, version, metric);
        DynamicObject model = EntityStore.get("epm_model", data.modelId);
        DynamicObject manager = new DynamicObject();
        manager.set("user", USER);
        model.getDynamicObjectCollection("managers").add(manager);
        EntityStore.save(model);
        cube = CubeStore.getOrCreate(data.modelId, ds, Arrays.asList("Entity", "Account", "BudgetPeriod", "Version", "Metric"));
        put("E1", "A1", "Q1", 100);
        put("E1", "A2", "Q1", 200);
        put("E1", "A3", "Q2", 30);
        put("E1", "A1", "Q2", 40);
        fixed = template("TF", "0", FIX);
        dynamic = template("TD", "1", DYNAMIC);
        e1Process = save("eb_reportprocess", "model", data.modelId, "template", fixed, "entity", data.memberId(entityDim, "E1"),
                "period", 0L, "datatype", 0L, "version", data.memberId(version, "V1"), "status", "4");
        logId = ID.genLongId();
        DB.update(BgBaseConstant.epm, "insert into t_eb_exportfilelist (fid, fstatus) values (?, '0')", new Object[]{logId});
    }

    void put(String entity, String account, String period, int value) {
        cube.put(Arrays.asList(entity, account, period, "V1", "M1"), new BigDecimal(value));
    }

    /** The cube's value of E1 as plain text; null when empty. */
    String cell(String account, String period) {
        Object value = cube.get(Arrays.asList("E1", account, period, "V1", "M1"));
        return value == null ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", ID.genLongId());
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return EntityStore.save(obj).getLong("id");
    }

    long template(String number, String type, String layout) {
        return save("eb_templateentity", "number", number, "name", number, "templatetype", type, "model", data.modelId,
                "bizmodel", EntityStore.get("eb_dataset", ds).getLong("businessmodel"), "dataset", ds, "dataunit", "0", "data", layout);
    }

    /** The report page's parameters of the dialog: importing into E1's report of template TF from a task. */
    Map<String, Object> single() {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", data.modelId);
        params.put("importType", "IMPORT_SINGLE");
        params.put("processType", "task");
        params.put("taskProcessId", save("eb_taskprocess", "task", save("eb_task", "enable", true)));
        params.put("entityId", data.memberId(entityDim, "E1"));
        params.put("entityViewId", orgView);
        params.put("versionId", EntityStore.get("eb_reportprocess", e1Process).getLong("version"));
        params.put("reportProcessId", e1Process);
        params.put("templateNumber", "TF");
        params.put("dataUnit", "0");
        params.put("errorFileId", logId);
        Map<String, String> pageMembers = new HashMap<>();
        for (int i = 0; i < PAGE_MEMBERS.length; i += 2) {
            pageMembers.put(PAGE_MEMBERS[i], PAGE_MEMBERS[i + 1]);
        }
        params.put("defaultPageDimMap", SerializationUtils.serializeToBase64(pageMembers));
        return params;
    }

    long schemeProcess;
    int maxSheets = 10;

    /** The parameters of a batch import from the report scheme's list, E (E1's parent) chosen in its org tree. */
    Map<String, Object> batch() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rptscheme");
        scheme.set("id", ID.genLongId());
        scheme.set("status", true);
        EntityStore.save(scheme);
        long assign = save("eb_schemeassign", "scheme", scheme);
        Map<String, Object> params = single();
        schemeProcess = save("eb_reportprocess", "model", data.modelId, "template", dynamic, "entity", data.memberId(entityDim, "E1"),
                "period", 0L, "datatype", 0L, "version", params.get("versionId"), "status", "4", "schemeassign", assign);
        for (String key : new String[]{"taskProcessId", "reportProcessId", "templateNumber", "dataUnit", "defaultPageDimMap"}) {
            params.remove(key);
        }
        params.put("importType", "IMPORT_BATCH");
        params.put("processType", "report");
        params.put("schemeId", scheme.getLong("id"));
        params.put("entityId", data.memberId(entityDim, "E"));
        return params;
    }

    /** Template TD filled: its members, and these cells. */
    static Object[] dynamicSheet(Object... cells) {
        List<Object> sheet = new ArrayList<>(Arrays.asList("TD", "B1", "Q1", "C1", "Q2", "A2", "A1", "A3", "A2", "A4", "A3"));
        sheet.addAll(Arrays.asList(cells));
        return sheet.toArray();
    }

    /** The import dialog opened with the page's parameters, its fields at their defaults. */
    FormView dialog(Map<String, Object> params) {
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
        view.getModel().setValue("maxfile", files.length);
        for (byte[] file : files) {
            view.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(file));
        }
        view.click("btnok");
        BgmReportImportDataTask task = new BgmReportImportDataTask();
        task.execute(null, (Map<String, Object>) view.getReturnData());
        return task.getResult();
    }

    /**
     * The fillable template (E.md J4) as the import reads it: row 1 "Kingdee", template number, name, unit code "0", unit name,
     * filter flag "false"; a row per page dimension: dimension name, member number, member name; then the template's cells moved
     * down by 1 + #page dimensions and right by one column ("C3" is the template's C3); "#3" is column A beside the template's row 3,
     * "!A1" the sheet's A1. A sheet "S&lt;n&gt;" per array.
     */
    static byte[] workbook(Object[]... sheets) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Object[] cells : sheets) {
                sheet(book.createSheet("S" + (book.getNumberOfSheets() + 1)), cells);
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** cells: the template number, then positions and values. */
    static void sheet(Sheet sheet, Object... cells) {
        set(sheet, 0, 0, "Kingdee", cells[0], cells[0], "0", "元", "false");
        int offset = 1 + PAGE_MEMBERS.length / 2;
        for (int i = 0; i < PAGE_MEMBERS.length; i += 2) {
            set(sheet, 1 + i / 2, 1, PAGE_MEMBERS[i], PAGE_MEMBERS[i + 1], PAGE_MEMBERS[i + 1]);
        }
        for (int i = 1; i < cells.length; i += 2) {
            String pos = (String) cells[i];
            if (pos.startsWith("#")) {
                set(sheet, Integer.parseInt(pos.substring(1)) - 1 + offset, 0, cells[i + 1]);
            } else if (pos.startsWith("!")) {
                CellReference ref = new CellReference(pos.substring(1));
                set(sheet, ref.getRow(), ref.getCol(), cells[i + 1]);
            } else {
                CellReference ref = new CellReference(pos);
                set(sheet, ref.getRow() + offset, ref.getCol() + 1, cells[i + 1]);
            }
        }
    }

    static void set(Sheet sheet, int row, int col, Object... values) {
        Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        for (Object value : values) {
            Cell cell = r.createCell(col++);
            if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else {
                cell.setCellValue((String) value);
            }
        }
    }

    String[] log() {
        try (DataSet set = DB.queryDataSet("t", BgBaseConstant.epm, "select fstatus, fprogress, furl from t_eb_exportfilelist where fid = ?",
                new Object[]{logId})) {
            kd.bos.algo.Row row = set.next();
            return new String[]{row.getString("fstatus"), row.getString("fprogress"), row.getString("furl")};
        }
    }

    /** The texts of column A of each sheet of the error log, "sheet!A<row>: text". */
    static List<String> errorLog(ImportExcelResult result) throws IOException {
        List<String> texts = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) result.getData().get("errorFileUrl"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    if (row.getCell(0) != null) {
                        texts.add(sheet.getSheetName() + "!A" + (row.getRowNum() + 1) + ": " + row.getCell(0).getStringCellValue());
                    }
                }
            }
        }
        return texts;
    }

    @Test
    void okReturnsTheUploadedFilesAndTheImportOptionsToTheReport() {
        FormView view = dialog(single());
        view.getModel().setValue("importdatatype", "2");
        view.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        view.click("btnok");
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        Map<?, ?> params = (Map<?, ?>) back.get("customParams");
        assertEquals("2", params.get("importDataType"));
        assertEquals(10, params.get("maxsheet"));
        assertEquals(data.modelId, params.get("modelId"));
        assertEquals(1, SerializationUtils.<List<?>>fromJsonString((String) back.get("fileUrl"), List.class).size());
        assertTrue(view.isClosed());

        FormView empty = dialog(single());
        assertEquals("请上传Excel文档。", assertThrows(KDBizException.class, () -> empty.click("btnok")).getMessage());
        for (int i = 0; i < 2; i++) {
            empty.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        }
        assertEquals("数据导入仅允许上传1个文件。", assertThrows(KDBizException.class, () -> empty.click("btnok")).getMessage());
        Map<String, Object> noModel = single();
        noModel.remove("modelId");
        FormView orphan = dialog(noModel);
        orphan.<AttachmentPanel>getControl("attachmentpanelap").upload("a.xlsx", new ByteArrayInputStream(new byte[]{1}));
        assertEquals("请选择体系。", assertThrows(KDBizException.class, () -> orphan.click("btnok")).getMessage());
    }

    @Test
    void aFilledFixedTemplateWithFloatRowsIsImportedIntoItsReport() {
        ImportExcelResult result = importFiles(single(), "1", workbook(new Object[]{"TF", "#2", "B2:D4", "C2", "Q1", "D2", "Q2",
                "B3", "A1", "C3", 150, "#4", "B4", "B4", "A2", "C4", 250, "#5", "B4", "B5", "A3@A3", "D5", 35}));
        assertEquals(true, result.getData().get("success"));
        assertEquals("150", cell("A1", "Q1"));
        assertEquals("250", cell("A2", "Q1"));
        assertEquals("35", cell("A3", "Q2"));
        assertEquals("40", cell("A1", "Q2"), "a blank cell leaves the value");
        assertEquals("1", EntityStore.get("eb_reportprocess", e1Process).getString("status"));
        assertEquals(Arrays.asList("6", "100%"), Arrays.asList(log()).subList(0, 2));
    }

    @Test
    void aDynamicTemplateOfAnOrgOfTheSchemeIsImportedInBatchBlanksClearing() {
        ImportExcelResult result = importFiles(batch(), "2", workbook(dynamicSheet("B2", 7)));
        assertEquals(true, result.getData().get("success"));
        assertEquals("7", cell("A1", "Q1"));
        assertNull(cell("A1", "Q2"));
        assertNull(cell("A2", "Q1"));
        assertNull(cell("A3", "Q2"));
        assertEquals("1", EntityStore.get("eb_reportprocess", schemeProcess).getString("status"));
        assertEquals(Arrays.asList("6", "100%"), Arrays.asList(log()).subList(0, 2));
    }

    @Test
    void sheetAndCellErrorsGoToTheErrorLogWhoseUrlTheResultCarries() throws IOException {
        ImportExcelResult result = importFiles(batch(), "1", workbook(new Object[]{"TD", "!A1", "Kingdoo"}, dynamicSheet("B2", 8, "C3", "abc")));
        assertEquals(false, result.getData().get("success"));
        assertEquals("导入失败，详情查看错误日志。", result.getData().get("errorMessage"));
        assertEquals("failed", result.getCode());
        assertEquals(Arrays.asList("S1!A1: 非法的导入模板", "S1!A2: Kingdoo", "S2!A7: “D7”单元格只能填写数字，请重新填写。"),
                errorLog(result));
        assertEquals("8", cell("A1", "Q1"), "the other cells are imported");
        assertEquals("200", cell("A2", "Q1"));
        assertEquals(Arrays.asList("7", "100%", result.getData().get("errorFileUrl")), Arrays.asList(log()));
    }

    @Test
    void refusalsOfFilesSheetsAndCells() throws IOException {
        assertEquals("上传的文件格式不正确，请上传excel文件。", importFiles(single(), "1", "a,b".getBytes()).getData().get("errorMessage"));
        maxSheets = 1;
        assertEquals("每个Excel最大允许导入1个Sheet页签，a.xlsx存在2个Sheet页签。",
                importFiles(batch(), "1", workbook(dynamicSheet(), dynamicSheet())).getData().get("errorMessage"));
        maxSheets = 10;
        assertEquals(Arrays.asList("S1!A1: 请检查导入模板中的页面维“Entity”与当前报表是否一致。", "S1!A2: Kingdee"),
                errorLog(importFiles(single(), "1", workbook(new Object[]{"TF", "!C2", "E2", "C3", 1}))));

        Map<String, Object> batch = batch();
        DynamicObject readOnly = EntityStore.get("eb_templateentity", template("TR", "1", DYNAMIC));
        readOnly.set("isreadonly", true);
        EntityStore.save(readOnly);
        RequestContext.signIn(USER + 1, "writer");
        long bizModel = EntityStore.get("eb_dataset", ds).getLong("businessmodel");
        for (String[] members : new String[][]{{"Entity", "E", "E1", "E2"}, {"Account", "A", "A1", "A2", "A3"}, {"BudgetPeriod", "FY", "Q1", "Q2"},
                {"Version", "V1"}, {"Metric", "M1"}}) {
            for (int i = 1; i < members.length; i++) {
                DimMembPermHelper.savePermVal(data.modelId, bizModel, "Entity".equals(members[0]) ? orgView : null, members[0], USER + 1,
                        data.memberId(dims.get(members[0]), members[i]), "A2".equals(members[i]) ? DimMembPermType.READ.getDivNum() : (byte) 3);
            }
        }
        assertEquals(Arrays.asList("S1!A1: 导入模板中B2单元格的模板编码对应的模板不存在", "S1!A2: Kingdee", "S2!A1: 当前模板为只读模板，不允许导入数据。",
                "S2!A2: Kingdee", "S3!A7: “C7”单元格存在无编辑权限的成员“A2”，无法导入。"),
                errorLog(importFiles(batch, "1", workbook(new Object[]{"TX"}, new Object[]{"TR"}, dynamicSheet("B2", 9, "B3", 9)))));
        assertEquals("9", cell("A1", "Q1"));
        assertEquals("200", cell("A2", "Q1"));
    }
}
