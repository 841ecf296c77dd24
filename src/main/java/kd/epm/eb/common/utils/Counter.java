/*
 * Adds up an int count, starting at 0, across add calls.
 */
package kd.epm.eb.common.utils;

/**
 * 计数器：多维查询取到的单元格数
 */
public class Counter {

    private int count;

    public void add(int n) {
        count += n;
    }

    public int get() {
        return count;
    }
}
