/*
 * Reads report progress rows from eb_reportprocess and wraps each as a ReportProcess holding only
 * id, template and status. Both instance lookups build a filter on model, template and entity,
 * then hand it to the static query. The query adds the period, data type and version conditions
 * before it runs.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表进度（eb_reportprocess：model、template、entity、period、datatype、version、status）的查询
 */
public class ReportProcessServiceImpl {

    /**
     * Stateless singleton; the static query needs no instance.
     */
    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /** 没有时为 null */
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        // The filter narrows to one model, template and entity, and query adds the remaining three
        // ids.
        List<ReportProcess> processes = query(new QFilter("model", "=", modelId).and("template", "=", templateId).and("entity", "=", entityId),
                periodId, dataTypeId, versionId);
        // The query sets no ordering, so when several rows match, the database decides which one
        // comes first.
        return processes.isEmpty() ? null : processes.get(0);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set<Long> entityIds,
                                                    Set<Long> templateIds) {
        // Any entity in entityIds paired with any template in templateIds can match, so the list
        // may hold several processes for one template.
        return query(new QFilter("model", "=", modelId).and("entity", "in", entityIds).and("template", "in", templateIds),
                periodId, dataTypeId, versionId);
    }

    /** filter 且该期间、数据类型、版本的报表（filter 被追加这些条件） */
    public static List<ReportProcess> query(QFilter filter, Long periodId, Long dataTypeId, Long versionId) {
        // The chained and calls change the caller's filter object, so a filter reused afterwards
        // still carries these conditions.
        filter.and("period", "=", periodId).and("datatype", "=", dataTypeId).and("version", "=", versionId);
        // Only id, template and status are selected, and the mapping reads exactly these three
        // columns.
        return QueryServiceHelper.query("eb_reportprocess", "id, template, status", filter.toArray()).stream()
                .map((DynamicObject row) -> new ReportProcess(row.getLong("id"), row.getLong("template"), row.getString("status"))).collect(Collectors.toList());
    }
}
