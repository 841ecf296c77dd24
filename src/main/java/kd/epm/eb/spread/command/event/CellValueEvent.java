/*
 * Carries the edited cells of one spreadsheet change, plus a flag telling the sheet whether to
 * clear its values after the update.
 */
package kd.epm.eb.spread.command.event;

import java.util.List;
import java.util.Map;

/**
 * 表格中改了值的单元格：每格 {"r": 行, "c": 列, "v": 值}（行列为表格中的位置）
 */
public class CellValueEvent {

    private final List<Map<String, Object>> values;
    /**
     * Defaults to true, so handlers must set it to false to keep the values on the sheet.
     */
    private boolean setValueNull = true;

    public CellValueEvent(List<Map<String, Object>> values) {
        this.values = values;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    /** 改值之后是否把表格上的值清空，由表格重新取数 */
    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }
}
