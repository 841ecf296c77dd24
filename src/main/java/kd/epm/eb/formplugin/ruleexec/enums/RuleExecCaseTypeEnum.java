/*
 * The rule case type codes: "1" for by-rule and "2" for by-range.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则方案类型（eb_ruleexeccase.type）：按规则、按范围
 */
public enum RuleExecCaseTypeEnum {

    RULE("1"), RANGE("2");

    private final String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
