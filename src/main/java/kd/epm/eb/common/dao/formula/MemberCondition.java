package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 成员条件：成员编码与范围（RangeEnum 的 index），用于过滤与执行范围
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String longnumber;
    private String range;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
