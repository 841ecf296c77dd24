/*
 * A serializable bean carrying one approval adjustment setting for a model, which is false until
 * set.
 */
package kd.epm.eb.common.decompose.entity;

import java.io.Serializable;

/**
 * 体系的审批调整参数
 */
public class AdjustParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 允许撤销已被审批调整的单据 */
    private boolean canunsubmit;

    public boolean isCanunsubmit() {
        return canunsubmit;
    }

    public void setCanunsubmit(boolean canunsubmit) {
        this.canunsubmit = canunsubmit;
    }
}
