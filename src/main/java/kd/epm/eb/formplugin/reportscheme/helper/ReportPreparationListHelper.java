package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表方案（eb_schemeassign.scheme）下的报表进度（eb_reportprocess：schemeassign、entity、template、period、datatype、version）
 */
public class ReportPreparationListHelper {

    public ReportPreparationListHelper() {
    }

    /** 方案下有报表的组织 */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
        Set<Long> entityIds = new HashSet<>(16);
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "entity", new QFilter[]{schemeFilter(schemeId)})) {
            entityIds.add(process.getLong("entity"));
        }
        return entityIds;
    }

    /** 方案下组织在该期间、数据类型、版本的这些模板的报表 */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                Long entityId, Set<Long> templateIds) {
        QFilter filter = schemeFilter(schemeId).and("entity", QCP.equals, entityId).and("template", QCP.in, templateIds)
                .and("period", QCP.equals, periodId).and("datatype", QCP.equals, dataTypeId).and("version", QCP.equals, versionId);
        List<ReportProcess> processes = new ArrayList<>(16);
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id, template", new QFilter[]{filter})) {
            processes.add(new ReportProcess(process.getLong("id"), process.getLong("template")));
        }
        return processes;
    }

    private static QFilter schemeFilter(Long schemeId) {
        Set<Long> assignIds = new HashSet<>(16);
        for (DynamicObject assign : QueryServiceHelper.query("eb_schemeassign", "id", new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)})) {
            assignIds.add(assign.getLong("id"));
        }
        return new QFilter("schemeassign", QCP.in, assignIds);
    }
}
