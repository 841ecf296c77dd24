/*
 * Single constant naming a member as the kind of referenced object.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型
 */
public enum MemberTypeEnum {
    MEMBER
}
