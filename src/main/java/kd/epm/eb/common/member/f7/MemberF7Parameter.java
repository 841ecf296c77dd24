/*
 * Immutable holder for a member picker's view id, member number and range index; the range stays a
 * plain int, which RangeEnum.getRangeByIndex turns into a range and rejects when unknown.
 */
package kd.epm.eb.common.member.f7;

/**
 * 成员 F7 的参数：视图与成员范围（成员编码与 RangeEnum 的 index）
 */
public class MemberF7Parameter {

    private final Long viewId;
    private final String memberNumber;
    private final int range;

    public MemberF7Parameter(Long viewId, String memberNumber, int range) {
        this.viewId = viewId;
        this.memberNumber = memberNumber;
        this.range = range;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public int getRange() {
        return range;
    }
}
