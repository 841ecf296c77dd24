/*
 * Every getter reads one row from epm_modelparam by model and parameter name, falls back to the
 * enum default, then parses the text as a boolean, an int or a JSON child value.
 */
package kd.epm.eb.common.params;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 体系参数查询：epm_modelparam 中体系的取值，没有时为 ParamEnum 的默认值
 */
public class ParamQueryServiceHelper {

    private static String getValue(Long modelId, ParamEnum param) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", param.name());
        DynamicObject row = QueryServiceHelper.queryOne("epm_modelparam", "value", filter.toArray());
        return row == null || row.getString("value") == null ? param.getDefaultValue() : row.getString("value");
    }

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        String value = getValue(modelId, param);
        // Accepts "1" as well as any casing of "true"; anything else, such as "0", gives false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public static int getInt(Long modelId, ParamEnum param) {
        return Integer.parseInt(getValue(modelId, param).trim());
    }

    public static int getChildInt(Long modelId, ParamEnum param, String childKey) {
        Object value = JsonUtils.readValue(getValue(modelId, param), Map.class).get(childKey);
        if (value == null) {
            // A key absent from the stored JSON falls back to the same key in the default JSON,
            // e.g. shrek_page_type then gives 0.
            value = JsonUtils.readValue(param.getDefaultValue(), Map.class).get(childKey);
        }
        return Integer.parseInt(String.valueOf(value));
    }
}
