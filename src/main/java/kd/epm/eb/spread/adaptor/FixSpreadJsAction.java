/*
 * A spreadsheet action for fixed reports that adds nothing to the base cell-value forwarding.
 */
package kd.epm.eb.spread.adaptor;

import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 固定报表的表格控件动作
 */
public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractReportPlugin reportPlugin, String spreadKey) {
        super(reportPlugin, spreadKey);
    }
}
