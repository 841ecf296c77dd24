/*
 * Maps each metric data type to its stored string code, from "1" for currency to "6" for text,
 * read through getIndex.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 指标的数据类型（指标成员 datatype，枚举同 DataTypeEnum.ENUMTP）
 */
public enum MetricDataTypeEnum {

    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    ENUM("4"),
    DATE("5"),
    TEXT("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
