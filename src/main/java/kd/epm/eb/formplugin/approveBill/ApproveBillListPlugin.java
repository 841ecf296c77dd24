/*
 * List plugin that installs its own data provider and gives it package-level hooks for filling
 * each row's auditor column and reaching the shared logger. The provider hands over the loaded
 * rows and their primary keys. The plugin asks the workflow service once for all keys and joins
 * the participant names for each row.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 审批单列表：每行带出当前审核人（auditor）。
 * 匿名数据提供者即 ApproveBillListPluginClosure，它经 setAuditorDataOf/getLog 调用本类。
 */
public class ApproveBillListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(ApproveBillListPlugin.class);

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        e.setListDataProvider(new ApproveBillListPluginClosure(this));
    }

    /**
     * 设置审核人：工作流中各审批单待处理任务的参与人
     */
    private void setAuditorData(DynamicObjectCollection collection, List<String> pkIds) {
        // One workflow call covers the whole page of keys, not one call per row.
        Map<String, List<BizProcessStatus>> processStatus = WorkflowServiceHelper.getBizProcessStatus(pkIds.toArray(new String[0]));
        for (DynamicObject row : collection) {
            // The map is keyed by the string form of each primary key, so the row's key goes
            // through String.valueOf to match.
            List<BizProcessStatus> statuses = processStatus.get(String.valueOf(row.getPkValue()));
            // Rows with no status entry keep their current auditor value.
            if (statuses != null) {
                // Null names are dropped and duplicates removed in first-seen order, then joined
                // with ";"; for example A, B, A gives "A;B".
                row.set("auditor", statuses.stream().map(BizProcessStatus::getParticipantName).filter(Objects::nonNull)
                        .distinct().collect(Collectors.joining(";")));
            }
        }
    }

    static void setAuditorDataOf(ApproveBillListPlugin plugin, DynamicObjectCollection collection, List<String> pkIds) {
        plugin.setAuditorData(collection, pkIds);
    }

    static Log getLog() {
        return log;
    }
}
