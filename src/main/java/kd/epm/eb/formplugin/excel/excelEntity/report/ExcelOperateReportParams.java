/*
 * Groups the parameter types for Excel operations on a report. The nested ExcelSetCellStyle holds
 * ExcelCellArea, which pairs one cell position with the style to apply to it.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.io.Serializable;

import kd.epm.eb.spread.command.style.CellStyleInfo;

/**
 * Excel 操作报表的参数
 */
public class ExcelOperateReportParams {

    /** 设置单元格样式 */
    public static class ExcelSetCellStyle {

        /** 一个单元格及其样式 */
        public static class ExcelCellArea implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Row and column are fixed at construction; only the style can change afterwards.
             */
            private final int row;
            private final int col;
            /**
             * Stays null until setStyle is called.
             */
            private CellStyleInfo style;

            public ExcelCellArea(int row, int col) {
                this.row = row;
                this.col = col;
            }

            public int getRow() {
                return row;
            }

            public int getCol() {
                return col;
            }

            public CellStyleInfo getStyle() {
                return style;
            }

            public void setStyle(CellStyleInfo style) {
                this.style = style;
            }
        }
    }
}
