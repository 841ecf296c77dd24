/*
 * A form plugin interface that also exposes the plugin's form view.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 任务执行的报表插件
 */
public interface IBgTaskExecutePlugin extends IFormPlugin {

    IFormView getView();
}
