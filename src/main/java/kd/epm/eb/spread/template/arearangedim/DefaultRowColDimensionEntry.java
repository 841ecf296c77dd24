/*
 * Immutable holder for one member range on a row or column; MultiAreaSetting builds one from each
 * object item of a layout row.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 行列上的成员范围：维度、成员与范围（RangeEnum 的 index）。固定模板中为浮动范围（单元格的 scope）。
 */
public class DefaultRowColDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;
    private final int range;
    private final String rangeType;

    /** rangeType：浮动的类型，"0" 为明细浮动（至少两行才能导入导出）；null 为未设 */
    public DefaultRowColDimensionEntry(String dimNumber, String memberNumber, int range, String rangeType) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.range = range;
        this.rangeType = rangeType;
    }

    public IDimension getDimension() {
        // Each call returns a new lambda that gives only the dimension number, since IDimension
        // has that single method.
        return () -> dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public int getRange() {
        return range;
    }

    public String getRangeType() {
        return rangeType;
    }
}
