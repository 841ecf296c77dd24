// Stand-in for the Cosmic platform's QueryServiceHelper: flat rows from the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Reads every stored object of the entity and filters and sorts the rows in memory, where the
 * platform runs the query in its database.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * One row per stored object, or per entry row where a selected field goes into an entry;
     * keys are the field expressions or their aliases, a reference reads as its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        String[][] fields = parse(selectFields);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject obj : EntityStore.find(entityName)) {
            for (DynamicObject view : expand(obj, fields)) {
                if (!EntityStore.matches(view, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(type);
                for (String[] field : fields) {
                    row.set(field[1], value(view, field[0]));
                }
                rows.add(new DynamicObject[]{row, view});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        rows.forEach(pair -> result.add(pair[0]));
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> records = new ArrayList<>();
        String[][] fields = parse(selectFields);
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy)) {
            Map<String, Object> record = new LinkedHashMap<>();
            for (String[] field : fields) {
                record.put(field[1], row.get(field[1]));
            }
            records.add(record);
        }
        return new DataSet(records);
    }

    /** [expression, key] for each selected field. */
    private static String[][] parse(String selectFields) {
        String[] parts = selectFields.split(",");
        String[][] fields = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int as = part.toLowerCase(Locale.ROOT).lastIndexOf(" as ");
            fields[i] = as > 0 ? new String[]{part.substring(0, as).trim(), part.substring(as + 4).trim()} : new String[]{part, part};
        }
        return fields;
    }

    /** The object itself, or one view per entry row of the first entry that a field reads. */
    private static List<DynamicObject> expand(DynamicObject obj, String[][] fields) {
        List<DynamicObject> views = new ArrayList<>();
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            Object head = dot > 0 ? obj.get(field[0].substring(0, dot)) : null;
            if (head instanceof DynamicObjectCollection) {
                String entry = field[0].substring(0, dot);
                for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                    DynamicObject view = new DynamicObject(obj.getDataEntityType());
                    view.getValues().putAll(obj.getValues());
                    view.getValues().put(entry, entryRow);
                    views.add(view);
                }
                return views;
            }
        }
        views.add(obj);
        return views;
    }

    private static Object value(DynamicObject view, String expr) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.matches("-?\\d+")) {
            return Integer.valueOf(expr);
        }
        Object v = view.get(expr);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    /** Orders [row, source] pairs by a selected alias, or else by any field of the entity. */
    private static Comparator<DynamicObject[]> comparator(String orderBy) {
        Comparator<DynamicObject[]> all = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject[]> c = Comparator.comparing(
                    r -> (Comparable) (r[0].containsProperty(words[0]) ? r[0].get(words[0]) : value(r[1], words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            all = all == null ? c : all.thenComparing(c);
        }
        return all;
    }
}
