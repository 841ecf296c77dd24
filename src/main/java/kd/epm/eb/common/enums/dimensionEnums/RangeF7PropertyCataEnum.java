/*
 * Two row categories with stored string codes, member and property, exposed through getIndex for
 * the range selector.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 范围选择中一行的类别：1-成员，2-属性
 */
public enum RangeF7PropertyCataEnum {

    Member("1"),
    Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
