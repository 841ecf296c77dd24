/*
 * Collects the approval bill ids of submitted reports.
 */
package kd.epm.eb.common.approveBill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveBillCommon {

    /** 报表所在的审批单 id（未生成审批单的报表不计）；无报表时为 null */
    public static Set<Long> getApproveBillIds(List<ApproveBillRptTemp> rptTemps) {
        // A null list gives null, while an empty list gives an empty set.
        if (rptTemps == null) {
            return null;
        }
        Set<Long> approveBillIds = new HashSet<>(16);
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // Reports without a bill id are skipped; the set keeps a bill once when several
            // reports share it.
            if (IDUtils.isNotNull(rptTemp.getApproveBillId())) {
                approveBillIds.add(rptTemp.getApproveBillId());
            }
        }
        return approveBillIds;
    }
}
