/*
 * Tracks one data area of a report: where it sits in the sheet, and an EbSheet of its cells in
 * coordinates relative to the area's top-left corner. Member lookups read that sheet. The first
 * colpartitionDims.size() rows hold column members, the first rowpartitionDims.size() columns hold
 * row members, and a data cell's members combine those of its row and its column. insertRows grows
 * the cell sheet and the area's end row together so they stay aligned.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.EbSheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 报表中的一个数据区域：表格中的位置（areaRange），区域的单元格（data 页，行列相对区域左上），
 * 上方 colpartitionDims 个列维度成员行，左侧 rowpartitionDims 个行维度成员列，其余为数据格。
 */
public class MultiAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String areaIndex;
    /**
     * Kept as the caller's object, so insertRows also changes the RangeModel the caller passed in.
     */
    private final RangeModel areaRange;
    private final List<String> rowpartitionDims;
    private final List<String> colpartitionDims;
    private final int floatonWhere;
    private final AreaData data = new AreaData();
    /**
     * Returned directly by getToDeleteData, so callers add entries to this list.
     */
    private final List<String> toDeleteData = new ArrayList<>(16);

    /** floatonWhere：0 行上有浮动范围，-1 没有 */
    public MultiAreaManager(String areaIndex, RangeModel areaRange, List<String> rowpartitionDims,
                            List<String> colpartitionDims, int floatonWhere) {
        this.areaIndex = areaIndex;
        this.areaRange = areaRange;
        this.rowpartitionDims = rowpartitionDims;
        this.colpartitionDims = colpartitionDims;
        this.floatonWhere = floatonWhere;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public AreaData getData() {
        return data;
    }

    public ValueArea getValueAreaStart() {
        // Y is the row and X the column; e.g. an area starting at row 2, column 1 with one column
        // dimension and two row dimensions has data starting at row 3, column 3.
        return new ValueArea(areaRange.getY_start(), areaRange.getX_start(),
                areaRange.getY_start() + colpartitionDims.size(), areaRange.getX_start() + rowpartitionDims.size());
    }

    /** 每个数据列上的列维度成员 */
    public List<List<CellDimMember>> getColpartitionDimMems() {
        List<List<CellDimMember>> mems = new ArrayList<>(16);
        // X_end minus X_start is the last relative column, inclusive; e.g. X_start 1, X_end 5 and
        // two row dimensions give c = 2 to 4, three lists.
        for (int c = rowpartitionDims.size(); c <= areaRange.getX_end() - areaRange.getX_start(); c++) {
            // A column with no members still adds an empty list, so list index i matches the i-th
            // data column.
            mems.add(new ArrayList<>(getMembers(0, colpartitionDims.size(), c, c + 1).values()));
        }
        return mems;
    }

    /** 数据格（区域内的行列）的行、列维度成员：维度编码 -> 成员编码；有成员格没有成员时为 null */
    public Map<String, String> getCellMembers(int row, int col) {
        // Header rows and member columns are not data cells and give null.
        if (row < colpartitionDims.size() || col < rowpartitionDims.size()) {
            return null;
        }
        Map<String, String> members = getRowMembers(row);
        for (CellDimMember m : getMembers(0, colpartitionDims.size(), col, col + 1).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        // Needs one entry per row and column dimension; e.g. with two row dimensions and one
        // column dimension it needs 3 entries. A missing member, or one dimension on both axes,
        // leaves fewer entries and gives null.
        return members.size() == rowpartitionDims.size() + colpartitionDims.size() ? members : null;
    }

    /** 行上的行维度成员：维度编码 -> 成员编码（浮动范围上尚无成员的维度不在其中） */
    public Map<String, String> getRowMembers(int row) {
        Map<String, String> members = new LinkedHashMap<>(8);
        // Cells without a member number are skipped, so the map may hold fewer dimensions than
        // rowpartitionDims.
        for (CellDimMember m : getMembers(row, row + 1, 0, rowpartitionDims.size()).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        return members;
    }

    /** 区域内第 row 行的行维度成员：维度编码 -> 成员（列维度成员行没有） */
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return getMembers(row, row + 1, 0, rowpartitionDims.size());
    }

    /** 区域内第 col 列的列维度成员：维度编码 -> 成员（行维度成员列没有） */
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return getMembers(0, colpartitionDims.size(), col, col + 1);
    }

    /** 区域自己的页面维度：布局中的区域没有 */
    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return new LinkedHashMap<>(0);
    }

    /** 要清除数据的单元格 "区域内行" + 分隔符 + "区域内列"（分隔符见 IEbSpreadManager.getDeleteSepar） */
    public List<String> getToDeleteData() {
        return toDeleteData;
    }

    /**
     * Scans the half-open block [r0, r1) × [c0, c1) across each row, then down. Cells without a
     * member number are skipped, and when two cells name the same dimension, the later one
     * replaces the value but keeps the first position.
     */
    private Map<String, CellDimMember> getMembers(int r0, int r1, int c0, int c1) {
        Map<String, CellDimMember> members = new LinkedHashMap<>(8);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                ECell cell = data.getDataSheet().getECellNotAdd(r, c);
                if (cell != null && cell.getMemberNumber() != null) {
                    members.put(cell.getDimNumber(), new CellDimMember(cell.getDimNumber(), cell.getMemberNumber()));
                }
            }
        }
        return members;
    }

    /** 在区域内的 row 行前插入 count 行，区域随之变高 */
    public void insertRows(int row, int count) {
        // The cell sheet and the range must both grow by count; if only one changed, the relative
        // rows would no longer match the area's height.
        data.getDataSheet().insertRows(row, count);
        // Only the end row moves; e.g. Y_end 10 with 3 inserted rows becomes 13, and the start row
        // stays put.
        areaRange.setY_end(areaRange.getY_end() + count);
    }

    /** 区域在表格中的起点与数据格的起点（行列均为表格中的位置） */
    public static class ValueArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int row_start;
        private final int col_start;
        private final int data_row_start;
        private final int data_col_start;

        ValueArea(int row_start, int col_start, int data_row_start, int data_col_start) {
            this.row_start = row_start;
            this.col_start = col_start;
            this.data_row_start = data_row_start;
            this.data_col_start = data_col_start;
        }

        public int getRow_start() {
            return row_start;
        }

        public int getCol_start() {
            return col_start;
        }

        public int getData_row_start() {
            return data_row_start;
        }

        public int getData_col_start() {
            return data_col_start;
        }
    }

    /** 区域的单元格 */
    public static class AreaData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * One EbSheet per area, created with the manager and never replaced.
         */
        private final ISheet dataSheet = new EbSheet();

        public ISheet getDataSheet() {
            return dataSheet;
        }
    }
}
