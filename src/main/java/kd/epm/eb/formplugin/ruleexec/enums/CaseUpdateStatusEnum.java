/*
 * Status codes for rule case updates, each paired with a display name. getStatusByCode maps a
 * stored code back to its constant.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则方案的更新状态（eb_ruleexeccase.updatestatus）：NONE、UPDATE_END 可执行，UPDATE_WAIT 执行前须按规则更新
 */
public enum CaseUpdateStatusEnum {

    NONE("0", "无"), STAGING("1", "暂存"), UPDATE_WAIT("2", "待更新"), UPDATE_ING("3", "更新中"), UPDATE_END("4", "更新完成"), UPDATE_FAIL("5", "更新失败");

    private final String code;
    private final String name;

    CaseUpdateStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        // A linear scan over the six constants. A null or unknown code returns null.
        for (CaseUpdateStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
