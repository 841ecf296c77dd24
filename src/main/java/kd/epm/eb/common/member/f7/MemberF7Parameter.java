package kd.epm.eb.common.member.f7;

/**
 * 成员 F7 的参数：维度、视图与可选的成员范围（成员编码与 RangeEnum 的 index）
 */
public class MemberF7Parameter {

    private final String dimNumber;
    private final Long viewId;
    private final String memberNumber;
    private final int range;

    public MemberF7Parameter(String dimNumber, Long viewId, String memberNumber, int range) {
        this.dimNumber = dimNumber;
        this.viewId = viewId;
        this.memberNumber = memberNumber;
        this.range = range;
    }

    public String getDimNumber() {
        return dimNumber;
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
