/*
 * Tells a model's system type by reading epm_model.reporttype for the given id and comparing it
 * with the literals "bgm" and "bg".
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整单工具：体系类型，即 epm_model.reporttype（"bgm"、"bg"、"eb"，见 Model）
 */
public class AdjustUtil {

    public static boolean isBGMModel(Long modelId) {
        return "bgm".equals(getReportType(modelId));
    }

    public static boolean isBGModel(Long modelId) {
        return "bg".equals(getReportType(modelId));
    }

    /**
     * Returns null when no model row matches, so both checks answer false; each check runs its own
     * query.
     */
    private static String getReportType(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("reporttype");
    }
}
