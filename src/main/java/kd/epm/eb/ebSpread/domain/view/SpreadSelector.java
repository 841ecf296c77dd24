package kd.epm.eb.ebSpread.domain.view;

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
}
