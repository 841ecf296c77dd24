/*
 * Member source codes kept as stored strings; only the invisible synced source, code "3", is
 * defined here.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源（成员结构表 fsource）
 */
public enum MemberSourceEnum {

    /** 从星瀚同步、不可见的成员：不参与授权 */
    COSMIC_INVISIBLE("3");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
