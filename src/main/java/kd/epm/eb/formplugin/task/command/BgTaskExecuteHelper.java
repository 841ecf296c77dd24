/*
 * Answers whether budget tasks are enabled, either by task id or by an organisation and template
 * pair on the task entries.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算任务（eb_task：enable，分录 entryentity：entity、template）的状态
 */
public class BgTaskExecuteHelper {

    public static boolean isTaskNotEnable(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("eb_task", "enable", new QFilter("id", "=", taskId).toArray());
        // A task that does not exist is treated as not enabled.
        return task == null || !task.getBoolean("enable");
    }

    /** 没有启用的任务把该模板下达给该组织 */
    public static boolean importDataTaskIsNotEnable(Long entityId, Long templateId) {
        // This is also true when no task at all distributes the template to the organisation,
        // because noneMatch is true on an empty result.
        return QueryServiceHelper.query("eb_task", "enable", new QFilter("entryentity.entity", "=", entityId)
                .and("entryentity.template", "=", templateId).toArray()).stream().noneMatch(t -> t.getBoolean("enable"));
    }
}
