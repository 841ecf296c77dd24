/*
 * Implements the report display container on one sheet of an Apache POI XSSF workbook, so a report
 * can be laid out and written without a page. The workbook is created on first use, and the sheet
 * named by sheetName is created when the workbook lacks it. Values, row inserts, hidden rows and
 * columns, and formulas go straight into the sheet. Formulas and enum dropdown cells are also kept
 * in maps for the caller to read back after the report plugin has run. rebuildSpread applies a
 * saved layout at most once, guarded by hasRebuild.
 */
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.spread.report.excel.helper.POIHelper;

/**
 * 写入 POI 工作簿一页的表格：值、插入与隐藏的行、公式（"行:列" -> 公式）、枚举下拉格（行 -> 列、列 -> 行）
 */
public class POISpreadContainer implements ISpreadContainer {

    private XSSFWorkbook workbook;
    private String sheetName;
    /** 已按保存的布局重建过（或表格已有内容）时不再重建 */
    private boolean hasRebuild;
    /**
     * Only exposed through getOperateMaps; this class writes nothing into it.
     */
    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);
    private final Map<String, String> formulaCellsMap = new HashMap<>(16);
    /**
     * Row index to the set of columns whose enum metric sits on that row; enumColMap is column
     * index to rows.
     */
    private Map<Integer, Set<Integer>> enumRowMap = new HashMap<>(16);
    private Map<Integer, Set<Integer>> enumColMap = new HashMap<>(16);
    private List<Object> currentCellEnumItems = new ArrayList<>(16);

    /** 导入数据用的表格：新的工作簿 */
    public POISpreadContainer() {
        // All nulls: the sheet is "Sheet1" and the workbook is created on the first getWorkbook
        // call.
        this(null, null, null, null);
    }

    /** workbook 为 null 时新建；fileName 与 exportLogId 属于写出工作簿的导出 */
    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName, Long exportLogId) {
        this.workbook = workbook;
        this.sheetName = StringUtils.isBlank(sheetName) ? "Sheet1" : sheetName;
    }

    /** 导出 exportLogId 的一张报表，页名由 setCurrentSheet 指定 */
    public POISpreadContainer(Long exportLogId, String fileName, boolean hasRebuild) {
        // sheetName starts as "Sheet1" until setCurrentSheet names the sheet for this report.
        this(null, fileName, null, exportLogId);
        this.hasRebuild = hasRebuild;
    }

    public void setCurrentSheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        // 写入表格不用，调用方仍设置
    }

    /** 已重建过的表格不再按保存的布局重建 */
    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    public void setImportData(boolean importData) {
        // 写入表格不用，调用方仍设置
    }

    public void setNewCellStyleMap(Map<String, Object> newCellStyleMap) {
        // 写入表格不用，调用方仍设置
    }

    @Override
    public void rebuildSpread(String serial) {
        // The flag is set before rebuilding, so any later call is a no-op, and a container built
        // with hasRebuild true never applies a saved layout.
        if (!hasRebuild) {
            hasRebuild = true;
            ISpreadContainer.super.rebuildSpread(serial);
        }
    }

    public XSSFWorkbook getWorkbook() {
        if (workbook == null) {
            workbook = new XSSFWorkbook();
        }
        return workbook;
    }

    public XSSFSheet getSheet() {
        XSSFSheet sheet = getWorkbook().getSheet(sheetName);
        // workbook is non-null here because getWorkbook just created it if needed. A missing sheet
        // is created under sheetName, and later calls find it.
        return sheet == null ? workbook.createSheet(sheetName) : sheet;
    }

    /** 操作的结果（如浮动 F7 的成员范围 backFloatF7Scopes） */
    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    public Map<String, String> getFormulaCellsMap() {
        return formulaCellsMap;
    }

    public Map<Integer, Set<Integer>> getEnumRowMap() {
        return enumRowMap;
    }

    public void setEnumRowMap(Map<Integer, Set<Integer>> enumRowMap) {
        this.enumRowMap = enumRowMap;
    }

    public void setEnumColMap(Map<Integer, Set<Integer>> enumColMap) {
        this.enumColMap = enumColMap;
    }

    public Map<Integer, Set<Integer>> getEnumColMap() {
        return enumColMap;
    }

    public List<Object> getCurrentCellEnumItems() {
        return currentCellEnumItems;
    }

    @Override
    public void setCurrentCellEnumItems(List<Object> items) {
        this.currentCellEnumItems = items;
    }

    @Override
    public void setValue(int row, int col, Object value) {
        POIHelper.setCellValue(getSheet(), row, col, value);
    }

    @Override
    public void insertRows(int row, int count) {
        XSSFSheet sheet = getSheet();
        // Rows from row to the sheet's last row move down by count; the shift is done by
        // POIHelper, which receives this container.
        POIHelper.shiftRows(row, sheet.getLastRowNum(), count, sheet, this, Boolean.TRUE);
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        XSSFSheet sheet = getSheet();
        for (Integer row : rows) {
            // CellUtil.getRow creates the row when the sheet has none there, so hiding an empty
            // row still works.
            Row sheetRow = CellUtil.getRow(row, sheet);
            // Zero height means hidden. The row changes only when its state differs from the one
            // asked for; visible=true on a zero-height row clears the flag.
            if (sheetRow.getZeroHeight() == visible) {
                sheetRow.setZeroHeight(!visible);
            }
        }
    }

    @Override
    public void setColsVisible(List<Integer> cols, boolean visible) {
        XSSFSheet sheet = getSheet();
        cols.stream().filter(col -> sheet.isColumnHidden(col) == visible).forEach(col -> sheet.setColumnHidden(col, !visible));
    }

    @Override
    public void setFormula(int row, int col, String formula) {
        CellUtil.getCell(CellUtil.getRow(row, getSheet()), col).setCellFormula(formula);
        // Keyed "row:col", for example "3:5", so a second formula for the same cell replaces the
        // first.
        formulaCellsMap.put(row + ":" + col, formula);
    }


    @Override
    public void setFListCellsByRow(List<?> cells, boolean isEnum, boolean isLock) {
        // Each cell is an int[] {row, col}, grouped by row; an element of another type throws
        // ClassCastException.
        cells.forEach(cell -> enumRowMap.computeIfAbsent(((int[]) cell)[0], r -> new HashSet<>()).add(((int[]) cell)[1]));
    }

    @Override
    public void setFListCellsByCol(List<?> cells, boolean isEnum, boolean isLock) {
        // Each int[] {row, col} is grouped by column, giving the set of rows whose enum metric
        // sits on that column.
        cells.forEach(cell -> enumColMap.computeIfAbsent(((int[]) cell)[1], c -> new HashSet<>()).add(((int[]) cell)[0]));
    }
}
