package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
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

    /** 不显示空行时，隐藏数据格都没有值的行 */
    public void hideShowEmptyRows(boolean isShow) {
        MultiAreaManager area = getSpreadManager().getAreas().get(0);
        List<Integer> emptyRows = new ArrayList<>(16);
        for (int r = area.getColpartitionDims().size(); !isShow && r < area.getData().getDataSheet().getRealMaxRows(); r++) {
            if (isEmpty(area, r, r, area.getRowpartitionDims().size(), area.getData().getDataSheet().getRealMaxCols() - 1)) {
                emptyRows.add(area.getAreaRange().getY_start() + r);
            }
        }
        if (!emptyRows.isEmpty()) {
            getspreadContainer().setRowsVisible(emptyRows, false);
        }
    }

    /** 不显示空列时，隐藏数据格都没有值的列 */
    public void hideShowEmptyCols(boolean isShow) {
        MultiAreaManager area = getSpreadManager().getAreas().get(0);
        List<Integer> emptyCols = new ArrayList<>(16);
        for (int c = area.getRowpartitionDims().size(); !isShow && c < area.getData().getDataSheet().getRealMaxCols(); c++) {
            if (isEmpty(area, area.getColpartitionDims().size(), area.getData().getDataSheet().getRealMaxRows() - 1, c, c)) {
                emptyCols.add(area.getAreaRange().getX_start() + c);
            }
        }
        if (!emptyCols.isEmpty()) {
            getspreadContainer().setColsVisible(emptyCols, false);
        }
    }

    private static boolean isEmpty(MultiAreaManager area, int r0, int r1, int c0, int c1) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (area.getData().getDataSheet().getECellNotAdd(r, c) != null && area.getData().getDataSheet().getECellNotAdd(r, c).getValue() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
