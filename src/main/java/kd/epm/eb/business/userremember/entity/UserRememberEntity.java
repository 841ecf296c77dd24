/*
 * Holds the value of one remembered user setting.
 */
package kd.epm.eb.business.userremember.entity;

/**
 * 用户记忆的一项设置的值
 */
public class UserRememberEntity {

    private final Object value;

    public UserRememberEntity(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
