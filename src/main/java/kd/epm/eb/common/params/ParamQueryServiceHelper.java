package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系参数（eb_modelparam：model、number、value），未设置为 false
 */
public class ParamQueryServiceHelper {

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_modelparam", "value",
                new QFilter("model", "=", modelId).and("number", "=", param.name()).toArray());
        return row != null && row.getBoolean("value");
    }
}
