package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof CellDimMember && Objects.equals(dimNumber, ((CellDimMember) o).dimNumber)
                && Objects.equals(dimMemberNumber, ((CellDimMember) o).dimMemberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, dimMemberNumber);
    }
}
