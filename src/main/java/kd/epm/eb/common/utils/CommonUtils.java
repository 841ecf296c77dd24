/*
 * Reads model-level settings: the adjustment parameter from eb_adjustparam and two boolean model
 * parameters through ParamQueryServiceHelper. It also returns a field default supplied by the
 * caller.
 */
package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

public class CommonUtils {

    /**
     * 体系的调整参数（eb_adjustparam，按 model）；未设置时取默认值：不允许撤销已调整的单据。
     */
    public static AdjustParam getAdjustParam(Long modelId) {
        // Starts from AdjustParam's own defaults, so only a saved row overrides canunsubmit.
        AdjustParam adjustParam = new AdjustParam();
        // queryOne returns at most one row for the model; null means the model has no saved
        // setting.
        DynamicObject param = QueryServiceHelper.queryOne("eb_adjustparam", "canunsubmit", new QFilter("model", "=", modelId).toArray());
        if (param != null) {
            adjustParam.setCanunsubmit(param.getBoolean("canunsubmit"));
        }
        return adjustParam;
    }

    /**
     * 表单元数据中字段的默认值：表单布局（forms/<formId>）不带字段默认值，取调用方给的默认值。
     */
    public static Object getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier<?> defaultValue) {
        // The supplier is evaluated on each call and its value is returned, so it must not be
        // null.
        return defaultValue.get();
    }

    /** 非明细成员的单元格可录入（体系参数） */
    public static boolean editNoLeafCell(Long modelId) {
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.EDIT_NO_LEAF_CELL);
    }

    /** 导出时带小数的数值是否按显示格式转为录入值（体系参数） */
    public static boolean exportFormatValue(Long modelId) {
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.EXPORT_FORMAT_VALUE);
    }
}
