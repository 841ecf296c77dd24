/*
 * Orders templates by their position in a report scheme assignment. Templates without an entry
 * there go after the ones with entries.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表方案分配的模板排序：eb_schemeassign 的分录 entryentity（template、seq）
 */
public class ReportSchemeTemplateSortService {

    private static final ReportSchemeTemplateSortService INSTANCE = new ReportSchemeTemplateSortService();

    public static ReportSchemeTemplateSortService getInstance() {
        return INSTANCE;
    }

    /**
     * 模板 id -> 序号：先按方案分配中的排序，未排序的模板随后按编码排
     */
    public Map<Long, Integer> getTemplateSortMap(Long schemeAssignId, Set<Long> templateIds) {
        Map<Long, Integer> sortMap = new HashMap<>(16);
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query("eb_schemeassign", "entryentity.template as template, entryentity.seq as seq",
                new QFilter[]{new QFilter("id", QCP.equals, schemeAssignId)})) {
            // Entry rows for templates not asked for are ignored; if a template appears twice, the
            // later row's seq wins.
            if (templateIds.contains(row.getLong("template"))) {
                sortMap.put(row.getLong("template"), row.getInt("seq"));
                maxSeq = Math.max(maxSeq, row.getInt("seq"));
            }
        }
        Set<Long> unsorted = new HashSet<>(templateIds);
        unsorted.removeAll(sortMap.keySet());
        if (!unsorted.isEmpty()) {
            // Unsorted ids with no eb_templateentity row get no number at all.
            for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id", new QFilter[]{new QFilter("id", QCP.in, unsorted)}, "number")) {
                sortMap.put(template.getLong("id"), ++maxSeq);
            }
        }
        return sortMap;
    }

    /** 导出的报表按其方案分配中模板的次序排 */
    public void sortTemplateForExport(List<ReportProcess> processes, Set<Long> templateIds, Long reportProcessId) {
        if (processes.isEmpty()) {
            return;
        }
        // The scheme assignment of the first process is used for every process in the list.
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "schemeassign",
                new QFilter[]{new QFilter("id", QCP.equals, processes.get(0).getId())});
        Map<Long, Integer> sortMap = getTemplateSortMap(process.getLong("schemeassign"), templateIds);
        // Templates without a number sort last. List.sort is stable, so those keep their input
        // order.
        processes.sort(Comparator.comparing(p -> sortMap.getOrDefault(p.getTemplateId(), Integer.MAX_VALUE)));
    }
}
