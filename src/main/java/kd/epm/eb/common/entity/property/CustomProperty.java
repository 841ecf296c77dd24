/*
 * Holds a custom property's number only; it has no equals, so instances compare by identity.
 */
package kd.epm.eb.common.entity.property;

/**
 * 成员自定义属性（epm_customproperty）
 */
public class CustomProperty {

    private final String number;

    public CustomProperty(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
