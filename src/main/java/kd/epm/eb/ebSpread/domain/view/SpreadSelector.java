/*
 * Immutable zero-based selection bounds on a spreadsheet, with the top-left cell available as an
 * A1 name.
 */
package kd.epm.eb.ebSpread.domain.view;

import kd.epm.eb.common.utils.ExcelUtils;

/**
 * 表格上选中的区域
 */
public class SpreadSelector {

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    /** 选中区域左上格的位置，如 "B2"；没有选中时为 null */
    public String getStartPosition() {
        // A negative row or column means no selection. Otherwise xy2Pos takes the column first, so
        // row 0 and column 27 give "AB1".
        return startRow < 0 || startCol < 0 ? null : ExcelUtils.xy2Pos(startCol, startRow);
    }
}
