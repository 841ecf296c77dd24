/*
 * Finds which of the given approval bills in a model already have adjustment records. It queries
 * eb_adjustrecord by model and bill ids and collects the approvebill ids it finds.
 */
package kd.epm.eb.formplugin.adjustrecord;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批调整记录（eb_adjustrecord：model、approvebill）
 */
public class AdjustRecordHelper {

    /** 已有审批调整记录的审批单 */
    public static Set<Long> hasAdjustRecords(Long modelId, Set<Long> approveBillIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("approvebill", "in", approveBillIds));
        Set<Long> adjusted = new HashSet<>(16);
        // Only the approvebill field is read, and a bill with several records is kept once because
        // the result is a set.
        for (DynamicObject record : QueryServiceHelper.query("eb_adjustrecord", "approvebill", filter.toArray())) {
            adjusted.add(record.getLong("approvebill"));
        }
        return adjusted;
    }
}
