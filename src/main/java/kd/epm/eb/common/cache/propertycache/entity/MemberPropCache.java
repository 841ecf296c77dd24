/*
 * Loads, for one model, every custom property value and the members that carry each value, and
 * answers lookups from that data. The constructor first maps value ids to value objects, then
 * groups member property rows under those objects; rows whose value id was not loaded are skipped.
 * CustomPropertyValue does not override equals, so keys in valueMembers compare by identity, and
 * only value objects taken from this cache find entries.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 体系的成员自定义属性值缓存：属性值 epm_custompropvalue（property 指向属性 epm_customproperty），
 * 成员的属性值 epm_memberprop（dimension、member 成员 id、propvalue 属性值）
 */
public class MemberPropCache {

    /**
     * Maps value id to value object. Each value object is created once here and reused as the key
     * in valueMembers.
     */
    private final Map<Long, CustomPropertyValue> propertyValues = new HashMap<>(16);
    /** 属性值 -> [维度编码, 成员 id] */
    private final Map<CustomPropertyValue, List<Object[]>> valueMembers = new HashMap<>(16);

    public MemberPropCache(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("epm_custompropvalue", "id,number,property.number",
                new QFilter("model", "=", modelId).toArray())) {
            propertyValues.put(row.getLong("id"), new CustomPropertyValue(row.getString("number"),
                    new CustomProperty(row.getString("property.number"))));
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_memberprop", "dimension.number,member,propvalue",
                new QFilter("model", "=", modelId).toArray())) {
            CustomPropertyValue value = propertyValues.get(row.getLong("propvalue"));
            if (value != null) {
                valueMembers.computeIfAbsent(value, k -> new ArrayList<>()).add(new Object[]{row.getString("dimension.number"), row.getLong("member")});
            }
        }
    }

    /** 维度成员所用的属性值，longNumber 为 属性编码!属性值编码 */
    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache cache, String dimNumber, String longNumber) {
        // Scans every value and returns the first whose long number matches and that at least one
        // member of the dimension uses, for example Color!Red. The HashMap iteration order decides
        // which one wins among equal long numbers.
        return cache.valueMembers.entrySet().stream()
                .filter(e -> e.getKey().getLongNumber().equals(longNumber) && e.getValue().stream().anyMatch(m -> dimNumber.equals(m[0])))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** 属性值为 value 的成员（视图中的，viewId 为空或 0 时为维度结构中的） */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId, CustomPropertyValue value) {
        // A value object from anywhere but this cache finds nothing, because keys compare by
        // identity. Members missing from the given view are dropped.
        return cache.valueMembers.getOrDefault(value, new ArrayList<>()).stream()
                .map(m -> modelCache.getMember((String) m[0], viewId, (Long) m[1])).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return propertyValues.get(propValueId);
    }
}
