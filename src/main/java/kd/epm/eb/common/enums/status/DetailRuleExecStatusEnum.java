/*
 * Running, finished and failed states of a rule execution detail log, each stored as a string
 * code.
 */
package kd.epm.eb.common.enums.status;

/**
 * 规则执行明细日志（eb_rulecaselogdetaill）的状态
 */
public enum DetailRuleExecStatusEnum {

    EXEC_ING("1"), EXEC_END("2"), EXEC_FAIL("3");

    private final String code;

    DetailRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
