/*
 * Single spreadsheet purpose constant, report, with integer index 1 read through getIndex.
 */
package kd.epm.eb.common.enums;

/**
 * 表格的用途：报表
 */
public enum SpreadTypeEnum {

    SPREADTYPE_REPORT(1);

    private final int index;

    SpreadTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
