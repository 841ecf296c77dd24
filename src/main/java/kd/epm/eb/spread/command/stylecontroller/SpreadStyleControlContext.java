/*
 * Collects the data cells whose metric is an enum type, so dropdowns can be placed on them. The
 * cells are split by whether the Metric dimension lies on the area's row partition dimensions.
 * Coordinates are sheet positions, while area-relative indexes are used only to read the members.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 报表的样式上下文：下拉（枚举指标）的单元格 {行, 列}，按枚举指标在行上或列上分开
 */
public class SpreadStyleControlContext {

    private final List<int[]> rowEnumCells = new ArrayList<>(16);
    private final List<int[]> colEnumCells = new ArrayList<>(16);

    public List<int[]> getRowEnumCells() {
        return rowEnumCells;
    }

    public List<int[]> getColEnumCells() {
        return colEnumCells;
    }

    /** 指标为枚举类型的数据格 */
    public void collectEnumCells(List<MultiAreaManager> areas, IModelCacheHelper modelCache, Map<String, Long> views) {
        String metric = SysDimensionEnum.Metric.getNumber();
        for (MultiAreaManager area : areas) {
            // The row count comes from the area's data sheet and is exclusive, so r runs from 0 to
            // rows - 1.
            int rows = area.getData().getDataSheet().getRealMaxRows();
            // The column range is inclusive, which is why the loop below uses <=. x 3..6 gives
            // cols = 3 and c = 0..3, four columns.
            int cols = area.getAreaRange().getX_end() - area.getAreaRange().getX_start();
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c <= cols; c++) {
                    // A non-null result means the cell's members include an enum metric; the
                    // supplier just returns the given cache.
                    if (ReportHelper.getEnumMetric(area.getCellMembers(r, c), () -> modelCache, views) != null) {
                        // Area offsets become sheet coordinates: y_start 4 with r = 1 gives row 5.
                        int[] cell = {area.getAreaRange().getY_start() + r, area.getAreaRange().getX_start() + c};
                        (area.getRowpartitionDims().contains(metric) ? rowEnumCells : colEnumCells).add(cell);
                    }
                }
            }
        }
    }
}
