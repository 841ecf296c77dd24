/*
 * A form plugin contract that also exposes its form view to callers.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 按方案编报的报表插件
 */
public interface IReportBySchemePlugin extends IFormPlugin {

    IFormView getView();
}
