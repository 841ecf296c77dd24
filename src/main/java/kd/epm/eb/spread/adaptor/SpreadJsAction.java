/*
 * Forwards spreadsheet cell edits to the report plugin. The posted "values" list is wrapped in a
 * CellValueEvent and passed to the plugin's cellValueUpdate.
 */
package kd.epm.eb.spread.adaptor;

import java.util.List;
import java.util.Map;

import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;

/**
 * 表格控件的动作转给报表插件：改值（post data 的 values：{"r", "c", "v"}，表格中的位置）
 */
public class SpreadJsAction {

    protected final AbstractReportPlugin reportPlugin;

    public SpreadJsAction(AbstractReportPlugin reportPlugin, String spreadKey) {
        this.reportPlugin = reportPlugin;
    }

    @SuppressWarnings("unchecked")
    public void updateCellValue(SpreadEvent event) {
        // The posted list is passed on without copying, with each entry holding r, c and v.
        reportPlugin.cellValueUpdate(new CellValueEvent((List<Map<String, Object>>) event.getPostData().getValues().get("values")));
    }
}
