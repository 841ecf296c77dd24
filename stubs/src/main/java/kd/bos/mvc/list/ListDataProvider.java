// Stand-in for the Cosmic platform's ListDataProvider: reads a list's rows from the entity store, a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private String listFields;

    /** The list's entity and its filters, as the list sets them; without list fields the rows are whole objects. */
    public void setQueryInfo(String entityName, List<QFilter> qFilters) {
        this.entityName = entityName;
        this.qFilters = qFilters;
    }

    /**
     * The list's columns, comma-separated: then there is one row per row of the entry that a column reads
     * ({@code entry.field}), each column under its own name, a reference as its object with {@code field_id} beside it.
     */
    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    public int getMaxCount() {
        return 10000;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        DynamicObjectCollection all = listFields != null ? listRows(filters) : new DynamicObjectCollection(
                new DynamicObjectType(entityName), null, Arrays.asList(BusinessDataServiceHelper.load(entityName, "id", filters)));
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), all.getParent());
        if (start < all.size()) {
            page.addAll(all.subList(start, (int) Math.min((long) start + limit, all.size())));
        }
        return page;
    }

    private DynamicObjectCollection listRows(QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        String[] fields = listFields.split(",");
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && obj.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(obj) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String field : fields) {
                    Object v = entry != null && field.startsWith(entry + ".") ? entryRow.get(field.substring(entry.length() + 1)) : obj.get(field);
                    row.set(field, v);
                    if (v instanceof DynamicObject) {
                        row.set(field.substring(field.lastIndexOf('.') + 1) + "_id", ((DynamicObject) v).getPkValue());
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
