/*
 * Looks up, for one model, one organisation and an optional task, the task-process records whose
 * entries contain a given template. The organisation and task ids are kept as strings and
 * converted to long only when the query is built.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 任务填报的列表：组织在任务中的任务进度（eb_taskprocess：model、task、eborgid，分录 entryentity：tempid）
 */
public class ListPanelDraw {

    private final Long modelId;
    private final String entityId;
    /**
     * A null or empty value means no task filter.
     */
    private final String task;

    public ListPanelDraw(Long modelId, String userRole, String taskPack, String entityId, String task, String filterCache,
                         IFormView view, boolean isImport) {
        this.modelId = modelId;
        this.entityId = entityId;
        this.task = task;
    }

    /** 组织（所给任务中）含该模板的任务进度 {id} */
    public List<Map<String, Object>> hasTaskProcessList(Long templateId) {
        // entityId is converted through IDUtils.toLong before comparing with the organisation id.
        QFilter filter = new QFilter("model", "=", modelId).and("eborgid.id", "=", IDUtils.toLong(entityId))
                .and("entryentity.tempid.id", "=", templateId);
        // Without a task, processes from every task of the model and organisation match.
        if (StringUtils.isNotEmpty(task)) {
            filter.and("task", "=", IDUtils.toLong(task));
        }
        // Each result is an immutable single-key map {"id": process id}, so callers cannot add
        // keys to it.
        return QueryServiceHelper.query("eb_taskprocess", "id", filter.toArray()).stream()
                .map(p -> Collections.<String, Object>singletonMap("id", p.getLong("id"))).collect(Collectors.toList());
    }
}
