/*
 * Each display mode carries an explicit index equal to its declaration position, from NAME at 0 to
 * SIMPLENAME at 7.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 成员的显示方式
 */
public enum MemberDisplayTypeEnum {

    NAME(0), NUMBER(1), NAMEANDNUMBER(2), SIMNAMENUMBER(3), LONGNAME(4), LONGNUMBER(5), LONGNAMENUMBER(6), SIMPLENAME(7);

    public final int index;

    MemberDisplayTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
