/*
 * Looks up the report processes of a scheme across all of its assignments. Each query first
 * resolves the scheme's assignment ids and then filters report processes by them. The other
 * arguments the public methods take are not used in these queries.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;

/**
 * 报表编制：编制方案（分配 eb_schemeassign.scheme）下的报表进度（eb_reportprocess.schemeassign），其组织与模板
 */
public class ReportPreparationListHelper {

    /** 方案下报表的组织 */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long schemeBizRange, Long entityViewId) {
        // Distinct organization ids across every process in the scheme.
        return schemeProcesses(schemeId).stream().map(p -> p.getLong("entity")).collect(Collectors.toSet());
    }

    /** 方案下报表的模板 */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId) {
        // Distinct template ids across every process in the scheme.
        return schemeProcesses(schemeId).stream().map(p -> p.getLong("template")).collect(Collectors.toSet());
    }

    /** 方案下这些组织的该模板、期间、数据类型、版本的报表 */
    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                  IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                  Long templateId, Set<Long> entityIds) {
        // Narrows the scheme filter to one template and the given organizations.
        // ReportProcessServiceImpl.query then applies period, data type and version.
        return ReportProcessServiceImpl.query(byScheme(schemeId).and("template", "=", templateId).and("entity", "in", entityIds),
                periodId, dataTypeId, versionId);
    }

    /** 方案下组织在该期间、数据类型、版本的这些模板的报表 */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                Long entityId, Set<Long> templateIds) {
        // The mirror of the template query: one organization across the given templates.
        return ReportProcessServiceImpl.query(byScheme(schemeId).and("entity", "=", entityId).and("template", "in", templateIds),
                periodId, dataTypeId, versionId);
    }

    private static DynamicObjectCollection schemeProcesses(Long schemeId) {
        return QueryServiceHelper.query("eb_reportprocess", "id, entity, template, status", byScheme(schemeId).toArray());
    }

    /** 条件：报表进度属于方案的分配 */
    private static QFilter byScheme(Long schemeId) {
        // Runs one extra query on every call. A scheme with no assignments yields an empty id set
        // in the filter.
        Set<Long> assignIds = QueryServiceHelper.query("eb_schemeassign", "id", new QFilter("scheme.id", "=", schemeId).toArray())
                .stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        return new QFilter("schemeassign", "in", assignIds);
    }
}
