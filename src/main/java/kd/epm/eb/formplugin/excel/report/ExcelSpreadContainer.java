/*
 * Records spread operations as plain data instead of drawing them. Each ISpreadContainer call
 * appends to a list stored under a key in operateMaps, creating the list on first use, and the
 * whole map is returned to Excel after the request. Calls of one kind accumulate in call order,
 * and the map keeps the order in which each kind first appeared.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * Excel 的显示面：写给表格的内容按操作放入 operateMaps，随请求的结果返回 Excel。
 * cells：单元格 [{"r", "c", "v", "fm"}]；formulas：[{"r", "c", "f"}]；insertRows：[[行, 行数]]；hideRows、showRows：行；enumItems：下拉项
 */
public class ExcelSpreadContainer implements ISpreadContainer {

    /**
     * Insertion-ordered, so the kinds of operation come back in the order they were first used;
     * nothing here ever clears it.
     */
    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    public void setValue(int row, int col, Object value) {
        Map<String, Object> cellMap = new HashMap<>(4);
        cellMap.put("r", row);
        cellMap.put("c", col);
        cellMap.put("v", value);
        // Routed through setCellValue so single values and full cell maps share the cells list.
        setCellValue(cellMap);
    }

    @Override
    public void setCellValue(Map<String, Object> cellMap) {
        list("cells").add(cellMap);
    }

    @Override
    public void insertRows(int row, int count) {
        // Each insertion is stored as a two-element list; for example, insertRows(5, 2) adds [5,
        // 2].
        list("insertRows").add(Arrays.asList(row, count));
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        // Shown and hidden rows go to separate keys, so a row passed both ways ends up in both
        // lists.
        list(visible ? "showRows" : "hideRows").addAll(rows);
    }

    @Override
    public void setFormula(int row, int col, String formula) {
        Map<String, Object> cellMap = new HashMap<>(4);
        cellMap.put("r", row);
        cellMap.put("c", col);
        cellMap.put("f", formula);
        list("formulas").add(cellMap);
    }

    @Override
    public void setCurrentCellEnumItems(List<Object> items) {
        // Replaces any earlier items rather than appending, unlike every other operation here.
        operateMaps.put("enumItems", items);
    }

    private List<Object> list(String key) {
        // The unchecked cast holds because every key read through here is only ever given an
        // ArrayList; enumItems is written directly and never read through this method.
        return (List<Object>) operateMaps.computeIfAbsent(key, k -> new ArrayList<>(16));
    }
}
