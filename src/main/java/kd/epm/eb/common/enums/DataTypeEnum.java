/*
 * Declares only the enumeration data type, stored as code 4 and returned by getOIndex.
 */
package kd.epm.eb.common.enums;

/**
 * 指标的数据类型（指标成员结构表 fdatatype）
 */
public enum DataTypeEnum {

    ENUMTP("4");

    private final String oIndex;

    DataTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}
