/*
 * Rule case log states as string codes; RuleCaseExecExceptionHelper compares the stored status
 * with EXEC_CANCEL_ING's code to stop a running case.
 */
package kd.epm.eb.common.enums.status;

/**
 * 规则方案执行日志（eb_ruleexeccaselog）的状态；EXEC_CANCEL_ING：已请求终止，执行中的方案在下一次判定时结束
 */
public enum ReportRuleExecStatusEnum {

    EXEC_ING("1"), EXEC_END("2"), EXEC_FAIL("3"), EXEC_CANCEL_ING("4"), EXEC_CANCEL_END("5");

    private final String code;

    ReportRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
