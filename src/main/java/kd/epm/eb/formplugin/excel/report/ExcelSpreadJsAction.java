/*
 * Opens a requested report for Excel. The wrapped report plugin first prepares itself from the
 * request, then runs its new-data step to lay out the report and load data.
 */
package kd.epm.eb.formplugin.excel.report;

import kd.bos.form.IPageCache;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Excel 中报表的表格：打开请求的报表
 */
public class ExcelSpreadJsAction {

    /**
     * Must also implement IExcelOpenReportBaseService, since selectedSpread casts it to that type.
     */
    private final AbstractReportPlugin plugin;
    /** 表格的控件标识 */
    private final String spreadKey;

    public ExcelSpreadJsAction(AbstractReportPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    /** 按请求备好报表插件，排出报表并取数 */
    public void selectedSpread(IPageCache pageCache, ExcelOpenReportParams openReportParams) {
        ((IExcelOpenReportBaseService) plugin).getReportPlugin(openReportParams);
        // Runs only after the plugin has taken the template and organization from the request;
        // null is passed as the event.
        plugin.afterCreateNewData(null);
    }
}
