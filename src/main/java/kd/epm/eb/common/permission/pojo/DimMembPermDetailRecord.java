/*
 * One dimension's grant in a combination row; id, member flag and view are fixed, while the
 * permission value can be replaced later through setPermVal.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 组合权限记录中一个维度的明细：成员或属性值，所在视图，权限值（DimMembPermType 位的并集）。
 */
public class DimMembPermDetailRecord {

    private final Long memberId;
    private final boolean member;
    private final Long viewId;
    /**
     * Test it with DimMembPermType.hasPerm; e.g. 1 means READ only.
     */
    private byte permVal;

    public DimMembPermDetailRecord(Long memberId, boolean member, Long viewId, byte permVal) {
        this.memberId = memberId;
        this.member = member;
        this.viewId = viewId;
        this.permVal = permVal;
    }

    /** 成员 id，属性时为属性值 id */
    public Long getMemberId() {
        return memberId;
    }

    public boolean isMember() {
        return member;
    }

    public Long getViewId() {
        return viewId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }
}
