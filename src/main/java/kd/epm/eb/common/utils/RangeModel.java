/*
 * Parses an A1-style range into zero-based start and end columns and rows, and prints it back in
 * the same form.
 */
package kd.epm.eb.common.utils;

/**
 * 表格区域 "A1:D9"：起止列 x、起止行 y，从 0 起
 */
public class RangeModel implements java.io.Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    private int x_start;
    private int y_start;
    private int x_end;
    private int y_end;

    public RangeModel(String range) {
        // "A1:D9" gives x 0..3 and y 0..8. A single cell such as "B3" has one part, which serves
        // as both start and end.
        String[] ends = range.split(":");
        int[] start = ExcelUtils.pos2xy(ends[0]);
        int[] end = ExcelUtils.pos2xy(ends[ends.length - 1]);
        x_start = start[0];
        y_start = start[1];
        x_end = end[0];
        y_end = end[1];
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    public int getXStart() {
        return x_start;
    }

    public int getYStart() {
        return y_start;
    }

    @Override
    public String toString() {
        // Rebuilds the text from the four numbers, so a single cell prints as "B3:B3".
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }
}
