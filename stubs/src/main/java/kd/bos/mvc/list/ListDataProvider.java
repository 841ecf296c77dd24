// Stand-in for the Cosmic platform's ListDataProvider: reads a list's rows from the entity store, a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityName;
    private String selectFields;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    /** The list's entity, its select fields (null: whole objects), its filters and order, as the list sets them. */
    public void setQueryInfo(String entityName, String selectFields, List<QFilter> qFilters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public int getMaxCount() {
        return 10000;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        DynamicObjectCollection all = selectFields == null
                ? new DynamicObjectCollection(new DynamicObjectType(entityName), null)
                : QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
        if (selectFields == null) {
            for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
                all.add(obj);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), all.getParent());
        if (start < all.size()) {
            page.addAll(all.subList(start, (int) Math.min((long) start + limit, all.size())));
        }
        return page;
    }
}
