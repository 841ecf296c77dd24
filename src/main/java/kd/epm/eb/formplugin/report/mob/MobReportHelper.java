/*
 * Static queries supporting mobile reports. One finds which of the given templates have a mobile
 * configuration. The other derives each template's display position from a task's entries for one
 * organization.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端报表
 */
public class MobReportHelper {

    /**
     * 已配置移动端布局的模板（eb_mobreportconfig，字段 template）
     */
    public static Set<Long> getHasMobConfigProcess(Set<Long> templateIds) {
        // Returns the subset of the given template ids that have at least one configuration row.
        // Repeated rows collapse into one id.
        return QueryServiceHelper.query("eb_mobreportconfig", "template", new QFilter[]{new QFilter("template", QCP.in, templateIds)})
                .stream().map(row -> row.getLong("template")).collect(Collectors.toSet());
    }

    /**
     * 任务流程的报表顺序：任务（eb_task）下达给该组织的模板（分录 entryentity：entity、template、seq）。
     * 模板 id -> 序号；任务未给该组织排序时为 null，任务外的模板排在最后。
     */
    public static Map<Long, Integer> getListData(Long processId, Long taskId, Set<Long> templateIds, Long modelId, Long orgId) {
        Map<Long, Integer> sortInfo = new HashMap<>(16);
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.entity as entity, entryentity.template as template, entryentity.seq as seq",
                new QFilter[]{new QFilter("id", QCP.equals, taskId), new QFilter("model", QCP.equals, modelId)})) {
            // Keeps only entries for this organization and for requested templates, tracking the
            // highest seq. If a template appears twice, the later row's seq wins.
            if (row.getLong("entity") == orgId && templateIds.contains(row.getLong("template"))) {
                sortInfo.put(row.getLong("template"), row.getInt("seq"));
                maxSeq = Math.max(maxSeq, row.getInt("seq"));
            }
        }
        // Returns null, not an empty map, when the task has no matching entry for this
        // organization.
        if (sortInfo.isEmpty()) {
            return null;
        }
        // Templates the task doesn't list go after all the others. For example, A=2 and B=5 give
        // an unlisted C the value 6.
        for (Long templateId : templateIds) {
            sortInfo.putIfAbsent(templateId, maxSeq + 1);
        }
        return sortInfo;
    }
}
