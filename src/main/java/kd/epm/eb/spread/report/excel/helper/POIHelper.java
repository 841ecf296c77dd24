/*
 * Static helpers for Apache POI sheets. They read a cell as a plain Java value, write a value by
 * its type or clear the cell, find the rightmost used column, and shift rows. shiftRows also keeps
 * a POISpreadContainer's row-based records in step: formula cells keyed "row:col", enum cells
 * keyed by row, and the row sets of enum cells keyed by column. All three use the same rule, so
 * they keep matching the sheet.
 */
package kd.epm.eb.spread.report.excel.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import kd.epm.eb.spread.control.POISpreadContainer;

/**
 * POI 表格的读写
 */
public class POIHelper {

    /** 单元格的值：数值、布尔、文本，公式格为其计算结果，空格为 "" */
    public static Object getCellValue(Cell cell) {
        // A formula cell reports its cached result type, so the last computed value is returned
        // and nothing is evaluated; blank and error cells give "".
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Numeric cells come back as Double.
                return cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                return cell.getStringCellValue();
            default:
                return "";
        }
    }

    /** null 清空单元格；数值、布尔按类型写，其余写文本 */
    public static void setCellValue(XSSFSheet sheet, int row, int col, Object value) {
        // CellUtil.getRow creates the row when it is missing, even when the call only clears a
        // cell.
        Row sheetRow = CellUtil.getRow(row, sheet);
        if (value == null) {
            Cell cell = sheetRow.getCell(col);
            if (cell != null) {
                sheetRow.removeCell(cell);
            }
            return;
        }
        Cell cell = CellUtil.getCell(sheetRow, col);
        if (value instanceof Number) {
            // Every Number is written as a double, e.g. Integer 5 is stored as 5.0.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            // Any other type is written as text through String.valueOf.
            cell.setCellValue(String.valueOf(value));
        }
    }

    /** 最右的有单元格的列号 */
    public static int getLastFilledColumn(Sheet sheet) {
        int last = 0;
        for (Row row : sheet) {
            // getLastCellNum is one past the last index, so a row ending at column C (index 2)
            // gives 2; it is -1 for an empty row, and the start value 0 keeps an empty sheet at 0.
            last = Math.max(last, row.getLastCellNum() - 1);
        }
        return last;
    }

    /** startRow 至 endRow 的行下移 n 行；容器中按行记的公式格与枚举格随之移动 */
    public static void shiftRows(int startRow, int endRow, int n, Sheet sheet, POISpreadContainer container, Boolean copyRowHeight) {
        // An empty range or a zero shift changes neither the sheet nor the container.
        if (endRow < startRow || n == 0) {
            return;
        }
        // A null copyRowHeight is treated as false, and resetOriginalRowHeight is passed as false.
        sheet.shiftRows(startRow, endRow, n, Boolean.TRUE.equals(copyRowHeight), false);
        if (container == null) {
            return;
        }
        // Copies the map before clearing it, so rekeyed entries are not mixed with entries not yet
        // moved.
        Map<String, String> formulas = new HashMap<>(container.getFormulaCellsMap());
        container.getFormulaCellsMap().clear();
        formulas.forEach((key, formula) -> {
            String[] rc = key.split(":");
            int row = Integer.parseInt(rc[0]);
            // E.g. shiftRows(5, 9, 2): "6:3" becomes "8:3", while "12:3" and "4:3" stay as they
            // are.
            container.getFormulaCellsMap().put((row >= startRow && row <= endRow ? row + n : row) + ":" + rc[1], formula);
        });
        Map<Integer, Set<Integer>> enumRows = new HashMap<>(16);
        // Builds a new row-keyed map and installs it through setEnumRowMap, by the same row rule.
        container.getEnumRowMap().forEach((row, cols) -> enumRows.put(row >= startRow && row <= endRow ? row + n : row, cols));
        container.setEnumRowMap(enumRows);
        // Column-keyed enum cells keep their column key; only the row numbers in each set move.
        container.getEnumColMap().replaceAll((col, rows) -> {
            Set<Integer> moved = new HashSet<>(rows.size());
            rows.forEach(row -> moved.add(row >= startRow && row <= endRow ? row + n : row));
            return moved;
        });
    }
}
