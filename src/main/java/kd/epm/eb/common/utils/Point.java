package kd.epm.eb.common.utils;

/**
 * 表格中的位置：x 列、y 行，从 0 起
 */
public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
