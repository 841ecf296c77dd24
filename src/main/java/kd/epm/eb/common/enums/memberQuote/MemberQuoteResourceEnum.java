/*
 * Resource types whose stored type string is simply the constant name that getType returns.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 引用成员的资源类型（成员引用表 t_eb_memberquote.fresourcetype）
 */
public enum MemberQuoteResourceEnum {

    AdjustBill, ApplyTemplate, RuleCase;

    public String getType() {
        return name();
    }
}
