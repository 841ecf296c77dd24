/*
 * Status codes stored in eb_approvebill.billstatus.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单状态（eb_approvebill.billstatus）
 */
public enum ApproveBillStatus {

    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C"),
    /** 审批中 */
    APPROVING("E"),
    /** 已废弃 */
    DISCARD("F");

    /**
     * ApproveUtils treats SUBMIT, APPROVING and AUDIT as in approval.
     */
    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
