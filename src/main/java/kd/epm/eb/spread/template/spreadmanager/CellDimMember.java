/*
 * Immutable, serializable pair of a dimension number and a member number for one cell. Equality
 * and hashing use both numbers, so it can serve as a map key or set element.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 单元格上的维度成员
 */
public class CellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String dimMemberNumber;

    public CellDimMember(String dimNumber, String dimMemberNumber) {
        this.dimNumber = dimNumber;
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    /** 成员格不是属性格（此处的模板不按属性取成员） */
    public boolean isProperty() {
        return false;
    }

    public boolean isMetric() {
        // True only when the dimension number equals the Metric system dimension's number; a null
        // dimension number gives false.
        return SysDimensionEnum.Metric.getNumber().equals(dimNumber);
    }

    /** 成员所在的分区（区域）：成员不分区，各区域用报表的维度视图 */
    public String getPartition() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Because the check is instanceof, a subclass instance equals a plain CellDimMember with
        // the same two numbers.
        return o instanceof CellDimMember && Objects.equals(dimNumber, ((CellDimMember) o).dimNumber)
                && Objects.equals(dimMemberNumber, ((CellDimMember) o).dimMemberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, dimMemberNumber);
    }
}
