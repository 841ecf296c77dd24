/*
 * Each range pairs a stored index with whether the base member itself counts and how many levels
 * below it are included; contains tests a member against a base by id, long number prefix and
 * level gap.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员范围：成员本身、下级、全部下级，及是否含本身
 */
public enum RangeEnum {

    ONLY(10, true, 0), CHILDREN(20, false, 1), SELF_CHILDREN(30, true, 1), DESCENDANTS(40, false, Integer.MAX_VALUE),
    ALL(90, true, Integer.MAX_VALUE);

    private final int index;
    private final boolean self;
    private final int depth;

    RangeEnum(int index, boolean self, int depth) {
        this.index = index;
        this.self = self;
        this.depth = depth;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return String.valueOf(index);
    }

    /**
     * Linear search over the constants; an unknown index such as 50 throws
     * IllegalArgumentException rather than returning null.
     */
    public static RangeEnum getRangeByIndex(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        throw new IllegalArgumentException("RangeEnum: " + index);
    }

    /** member 是否在 base 的此范围内（同一视图的成员） */
    public boolean contains(Member base, Member member) {
        if (base.getId().equals(member.getId())) {
            return self;
        }
        // Descendants are found by long number prefix plus "!", so base A!B matches A!B!C but not
        // A!BC; the level gap must stay within depth, so CHILDREN (depth 1) rejects A!B!C!D.
        return member.getLongNumber().startsWith(base.getLongNumber() + "!") && member.getLevel() - base.getLevel() <= depth;
    }
}
