/*
 * After a report is saved, moves its report process (eb_reportprocess) to the temporary-save
 * state. This happens only when the status is empty or incomplete; any other status is left as it
 * is and nothing is saved.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 报表审批的状态
 */
public class ApproveBillUtil {

    /** 报表保存之后：未完成（或尚无状态）的报表进度（eb_reportprocess）改为暂存；已提交、已完成的不变 */
    public static void updateReportStatus(long modelId, long processId, long orgViewId) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(processId, "eb_reportprocess");
        // An id with no process record returns quietly, without error or save.
        if (process == null) {
            return;
        }
        String status = process.getString("status");
        // A null or empty status counts the same as INCOMPLETE, so a process that has no status
        // yet also becomes TEMPSAVE.
        if (status == null || status.isEmpty() || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
            process.set("status", BgTaskStateEnum.TEMPSAVE.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{process});
        }
    }
}
