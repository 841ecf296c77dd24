/*
 * Holds the result for one floating row area: its region number, the row of the floating scope,
 * the floating dimensions and a growing list of FloatRow entries. Each FloatRow keeps member
 * numbers in the same order as the floating dimensions, plus a row sequence assigned afterwards.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.List;

/**
 * 固定模板一个浮动行的查询结果：区域序号、浮动维度与有数的成员组合（每个组合一行）
 */
public class FloatRows {

    private final String number;
    private final int scopeRow;
    private final List<String> floatDims;
    /**
     * getFloatRows returns this mutable list itself, so callers add rows through the getter.
     */
    private final List<FloatRow> floatRows = new ArrayList<>(16);

    /** number：区域序号；scopeRow：浮动范围所在的区域内行号 */
    public FloatRows(String number, int scopeRow, List<String> floatDims) {
        this.number = number;
        this.scopeRow = scopeRow;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public int getScopeRow() {
        return scopeRow;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public static class FloatRow {

        private final List<String> colItems;
        /**
         * Stays 0 until setRowSeq is called.
         */
        private int rowSeq;

        /** colItems：与浮动维度对应的成员编码 */
        public FloatRow(List<String> colItems) {
            this.colItems = colItems;
        }

        public List<String> getColItems() {
            return colItems;
        }

        /** 在浮动区域中的行序，从 0 起 */
        public int getRowSeq() {
            return rowSeq;
        }

        public void setRowSeq(int rowSeq) {
            this.rowSeq = rowSeq;
        }
    }
}
