/*
 * Collects report cell values without drawing anything. setValue stores non-null values in a
 * row-then-column sorted map, and a null value removes the cell. insertRows moves every stored row
 * and hidden row at or below the insertion point, and setRowsVisible keeps a set of hidden rows.
 * getDataMap reads the result as "A1"-style keys in row and column order and skips hidden rows;
 * formulas are kept as text that starts with "=".
 */
package kd.epm.eb.spread.control;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.utils.ExcelUtils;

/**
 * 只收集值的表格：报表的单元格（隐藏的行除外）按 "A1" 位置取值
 */
public class DataSpreadContainer implements ISpreadContainer {

    /**
     * Maps row to (column to value); both levels are TreeMaps, which gives getDataMap its
     * row-then-column order.
     */
    private TreeMap<Integer, TreeMap<Integer, Object>> cells = new TreeMap<>();
    private Set<Integer> hiddenRows = new HashSet<>(16);

    /** "A1" -> 值，按行列次序 */
    public Map<String, Object> getDataMap() {
        Map<String, Object> data = new LinkedHashMap<>(64);
        cells.forEach((row, cols) -> {
            // Hidden rows are filtered only when reading, so hiding a row keeps its values and
            // showing it again brings them back.
            if (!hiddenRows.contains(row)) {
                cols.forEach((col, value) -> data.put(ExcelUtils.xy2Pos(col, row), value));
            }
        });
        return data;
    }

    @Override
    public void setValue(int row, int col, Object value) {
        if (value != null) {
            cells.computeIfAbsent(row, r -> new TreeMap<>()).put(col, value);
        } else if (cells.containsKey(row)) {
            // A null for a row that was never stored does nothing; clearing the last cell leaves
            // an empty row map, which adds nothing to getDataMap.
            cells.get(row).remove(col);
        }
    }

    @Override
    public void insertRows(int row, int count) {
        TreeMap<Integer, TreeMap<Integer, Object>> moved = new TreeMap<>();
        // Builds a new map instead of rekeying in place, so keys are not changed while iterating;
        // e.g. insertRows(3, 2) keeps rows 0 to 2, moves row 3 to 5 and row 7 to 9.
        cells.forEach((r, cols) -> moved.put(r < row ? r : r + count, cols));
        cells = moved;
        Set<Integer> hidden = new HashSet<>(16);
        // Hidden rows move by the same rule, so they keep hiding the same content.
        hiddenRows.forEach(r -> hidden.add(r < row ? r : r + count));
        hiddenRows = hidden;
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        if (visible) {
            hiddenRows.removeAll(rows);
        } else {
            hiddenRows.addAll(rows);
        }
    }

    @Override
    public void setFormula(int row, int col, String formula) {
        // The formula is stored as a plain value, e.g. "SUM(B4:C4)" becomes "=SUM(B4:C4)" in
        // getDataMap.
        setValue(row, col, "=" + formula);
    }

}
