package kd.epm.eb.formplugin.report.reportview;

import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 动态报表：从 A1 起的一个区域，行上的成员范围展开为范围内各成员的行
 */
public abstract class DynamicReportProcess extends AbstractReportPlugin {

    private SpreadStyleControlContext spreadStyleControlContext;

    @Override
    protected IEbSpreadManager createSpreadManager() {
        return new EbSpreadManager(layoutAreas(true), templateModel);
    }

    /** 样式上下文：枚举指标的下拉格 */
    @Override
    protected void beforeResolveStyles() {
        spreadStyleControlContext = new SpreadStyleControlContext();
        spreadStyleControlContext.collectEnumCells(getSpreadManager().getAreas(), getModelCacheHelper(),
                getSpreadManager().getDimemsionViews());
    }

    @Override
    protected void afterResolveStyles() {
        setEnumStyle();
    }

    /** 把下拉格给显示面 */
    protected abstract void setEnumStyle();

    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return spreadStyleControlContext;
    }

    protected abstract void refreshCellData(OlapQuerySync.ViewArea viewArea);
}
