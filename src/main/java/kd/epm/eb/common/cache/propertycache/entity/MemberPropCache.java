package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 体系的成员自定义属性值缓存：属性值 epm_custompropvalue（property 指向属性 epm_customproperty）
 */
public class MemberPropCache {

    private final Map<Long, CustomPropertyValue> propertyValues = new HashMap<>(16);

    public MemberPropCache(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("epm_custompropvalue", "id,number,property.number",
                new QFilter("model", "=", modelId).toArray())) {
            propertyValues.put(row.getLong("id"), new CustomPropertyValue(row.getString("number"),
                    row.getString("property.number")));
        }
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return propertyValues.get(propValueId);
    }
}
