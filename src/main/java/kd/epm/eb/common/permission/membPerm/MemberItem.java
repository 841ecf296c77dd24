/*
 * Immutable id, number and member flag of one entry; the checker compares only the id.
 */
package kd.epm.eb.common.permission.membPerm;

/**
 * 参与组合权限检查的一个成员
 */
public class MemberItem {

    private final boolean isMember;
    private final Long id;
    private final String number;

    public MemberItem(boolean isMember, Long id, String number) {
        this.isMember = isMember;
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }
}
