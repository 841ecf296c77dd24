/*
 * One submitted report: its template name and the approval bill it belongs to.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 提交的报表：模板与其审批单
 */
public class ApproveBillRptTemp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tempName;
    /**
     * Stays unset until a bill exists; ApproveBillCommon skips such reports.
     */
    private Long approveBillId;

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
