/*
 * Flags report-process rows that have a saved version, using one query for all rows.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 版本对比：报表提交审批时留存的数据版本（eb_versionconstrast，字段 reportprocess）
 */
public class VersionConstrastHelper {

    /**
     * 报表流程行（id）有留存版本的，versionconstrast 为 true，可做版本对比
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics) {
        // Duplicate row ids collapse into one query value.
        Set<Long> processIds = processDynamics.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        Set<Long> hasVersion = QueryServiceHelper.query("eb_versionconstrast", "reportprocess",
                new QFilter[]{new QFilter("reportprocess", QCP.in, processIds)}).stream().map(row -> row.getLong("reportprocess")).collect(Collectors.toSet());
        for (DynamicObject row : processDynamics) {
            // Every row is set to true or false, so a true flag left from earlier is cleared when
            // its version is gone.
            row.set("versionconstrast", hasVersion.contains(row.getLong("id")));
        }
    }
}
