// Stand-in for the Cosmic platform's WorkflowServiceHelper: the open approval tasks of bills, read from the
// workflow's task records (entity wf_task: businesskey = bill id, nodename, assignee = participant name).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    /** Business key -> one status per open task; keys without a task are absent. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statuses = new HashMap<>();
        for (DynamicObject task : EntityStore.find("wf_task", new QFilter("businesskey", "in", Arrays.asList(businessKeys)))) {
            statuses.computeIfAbsent(task.getString("businesskey"), k -> new ArrayList<>())
                    .add(new BizProcessStatus(task.getString("nodename"), task.getString("assignee")));
        }
        return statuses;
    }
}
