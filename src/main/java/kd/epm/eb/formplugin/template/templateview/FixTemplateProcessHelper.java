/*
 * Classifies how the areas of a fixed template share rows or columns. Each area's extent is
 * computed from its start cell and the sizes of its dimension and member lists, and every pair of
 * areas is then compared.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.List;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

/**
 * 固定模板的区域
 */
public class FixTemplateProcessHelper {

    /** 区域之间的重叠："row" 有区域左右并排（同用一些行），"col" 有区域上下排列（同用一些列），两者都有为 "rowcol"，否则 "none" */
    public static String checkRowColOverlapOnAreas(List<MultiAreaSetting> areas) {
        boolean rowOverlap = false;
        boolean colOverlap = false;
        for (int i = 0; i < areas.size(); i++) {
            for (int j = i + 1; j < areas.size(); j++) {
                int[] a = extent(areas.get(i));
                int[] b = extent(areas.get(j));
                // Closed ranges share rows exactly when each one starts no later than the other
                // ends. Rows 5..10 and 8..12 share rows; rows 5..10 and 11..12 do not.
                rowOverlap |= a[1] <= b[3] && b[1] <= a[3];
                colOverlap |= a[0] <= b[2] && b[0] <= a[2];
            }
        }
        // The flags accumulate over all pairs, so fewer than two areas always gives "none".
        return rowOverlap && colOverlap ? "rowcol" : rowOverlap ? "row" : colOverlap ? "col" : "none";
    }

    /** {首列, 首行, 末列, 末行} */
    private static int[] extent(MultiAreaSetting area) {
        // The start cell reference is converted to {column, row}.
        int[] start = ExcelUtils.pos2xy(area.getAreaRangeStart());
        // The width is row-dimension count plus column count, and the height is column-dimension
        // count plus row count. Start (2,5) with 1 row dimension, 3 columns, 2 column dimensions
        // and 4 rows gives columns 2..5 and rows 5..10.
        return new int[]{start[0], start[1], start[0] + area.getRowdims().size() + area.getCols().size() - 1,
                start[1] + area.getColdims().size() + area.getRows().size() - 1};
    }
}
