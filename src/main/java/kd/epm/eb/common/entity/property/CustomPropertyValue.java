/*
 * Pairs a value number with its property. getLongNumber joins them as property!value, so property
 * Color with value Red gives Color!Red.
 */
package kd.epm.eb.common.entity.property;

/**
 * 成员自定义属性的属性值（epm_custompropvalue）：长编码为 属性编码!属性值编码
 */
public class CustomPropertyValue {

    private final String number;
    private final CustomProperty prop;

    public CustomPropertyValue(String number, CustomProperty prop) {
        this.number = number;
        this.prop = prop;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return prop.getNumber() + "!" + number;
    }
}
