// Stand-in for the Cosmic platform's AbstractReportFormPlugin: the base of report-form (kd.bos.report) plug-ins.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
}
