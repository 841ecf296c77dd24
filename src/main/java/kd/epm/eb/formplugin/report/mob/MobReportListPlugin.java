/*
 * Mobile list of one process's reports. When new data is created it loads the process named by the
 * processId custom parameter, copies its id, type, source and org into the model, and stores the
 * model id in the page cache. The list filter then restricts rows to that id, and a custom
 * provider reads the model and model id through the static hooks.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 移动端报表列表：一个流程（eb_taskprocess，custom param processId）的报表，即其分录 entryentity（tempid）。
 * rptprocesstype "2" 为报表方案流程，source 为方案分配；否则 source 为任务。
 * 数据提供者即 MobReportListPluginClosure，它经 dataModelOf/modelIdOf 调用本类。
 */
public class MobReportListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("processId"), "eb_taskprocess");
        for (String field : new String[]{"id", "rptprocesstype", "source", "eborgid"}) {
            getModel().setValue(field, process.get(field));
        }
        // The process's model field is cached as a string.
        getPageCache().put("modelId", String.valueOf(process.getLong("model")));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Filters on the process id copied in afterCreateNewData, which must therefore run first.
        e.getQFilters().add(new QFilter("id", QCP.equals, getModel().getDataEntity().getLong("id")));
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        e.setListDataProvider(new MobReportListPluginClosure(this));
    }

    static IDataModel dataModelOf(MobReportListPlugin plugin) {
        return plugin.getModel();
    }

    static Long modelIdOf(MobReportListPlugin plugin) {
        return plugin.getModelId();
    }
}
