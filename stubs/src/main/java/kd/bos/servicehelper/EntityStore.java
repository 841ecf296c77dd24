// Stand-in for the Cosmic platform's entity database: one in-memory store of entities by entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the saved objects themselves, not copies: get and find return the stored instances, so
 * changing one changes the store without a save, unlike the platform, whose database reads give
 * new objects.
 */
public final class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    /** Stores the object (a new id where it has none, for it and its entry rows) and returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", ID.genLongId());
                    }
                }
            }
        }
        table(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj);
        return obj;
    }

    public static synchronized DynamicObject get(String entityName, Object pk) {
        if (pk == null) {
            return null;
        }
        return table(entityName).get(Long.valueOf(String.valueOf(pk)));
    }

    public static synchronized List<DynamicObject> find(String entityName, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entityName).values()) {
            if (matches(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entityName, Collection<?> pks) {
        int n = 0;
        for (Object pk : pks) {
            n += table(entityName).remove(Long.valueOf(String.valueOf(pk))) == null ? 0 : 1;
        }
        return n;
    }

    public static synchronized void clear() {
        STORE.clear();
    }
}
