package kd.epm.eb.common.utils;

import java.util.Map;

/**
 * 维度视图
 */
public class DimensionViewServiceHelper {

    /** 报表中维度的视图：各区域共用报表的维度视图 */
    public static Long getViewId(Map<String, Long> dimViews, String dimNumber, String areaIndex) {
        return dimViews == null ? null : dimViews.get(dimNumber);
    }
}
