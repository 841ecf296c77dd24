// Stand-in for the Cosmic platform's BusinessDataServiceHelper: loads copies of entities from the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The type is made from the name alone, not read from the entity's metadata as on the
     * platform.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return copy(EntityStore.get(entityName, pk));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * selectFields is ignored and every property is copied; the platform loads only the listed
     * fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the store afresh on every call, because no cache is kept here.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : EntityStore.find(entityName, filters)) {
            found.add(copy(obj));
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectFields, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, entityName);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    /** A copy of the object and its entry rows; references to other entities are shared. */
    static DynamicObject copy(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
                v = rows;
            }
            copy.getValues().put(k, v);
        });
        return copy;
    }
}
