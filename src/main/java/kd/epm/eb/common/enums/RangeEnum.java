package kd.epm.eb.common.enums;

/**
 * 成员范围：本身、子成员、所有下级、本身及所有下级
 */
public enum RangeEnum {

    ONLY(10),
    CHILDREN(20),
    DESCENDANTS(40),
    ALL(50);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static RangeEnum getRangeByIndex(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return ONLY;
    }
}
