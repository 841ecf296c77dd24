/*
 * Singleton service that loads matching eb_reportprocess rows, sets their status to the target
 * state's number and saves them in one call.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表进度（eb_reportprocess）状态的变更
 */
public class ReportProcessAggService {

    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** 请求的报表进度（给了 id 时即该进度）改为目标状态，给了修改时间时记下 */
    public void updateReportProcessStatus(UpdateRptProcessStatusRequest request) {
        // An empty report process id selects rows by all six member conditions; otherwise only the
        // id is used and the other fields are ignored.
        QFilter filter = IDUtils.isEmptyLong(request.getReportProcessId()) ? new QFilter("model", "=", request.getModelId())
                .and("entity", "=", request.getEntityId()).and("template", "in", request.getTemplateIds())
                .and("period", "=", request.getPeriodId()).and("datatype", "=", request.getDataTypeId())
                .and("version", "=", request.getVersionId()) : new QFilter("id", "=", request.getReportProcessId());
        // Only status and modifydate are loaded, which are the fields changed below.
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_reportprocess", "status, modifydate", filter.toArray());
        for (DynamicObject process : processes) {
            process.set("status", request.getTargetState().getNumber());
            // A null date leaves the stored modifydate as it was.
            if (request.getModifyDate() != null) {
                process.set("modifydate", request.getModifyDate());
            }
        }
        SaveServiceHelper.save(processes);
    }
}
