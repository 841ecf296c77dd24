/*
 * Serializable submission (or withdrawal): the reports and the dimensions they were submitted
 * under.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次提交（撤销提交）：报表与维度
 */
public class ApproveBillSubMitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields start non-null, so callers can add reports or set dimensions without creating
     * the containers.
     */
    private List<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
    private ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();

    public List<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(List<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }
}
