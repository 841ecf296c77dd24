// Stand-in for the Cosmic platform's ListFilterParameter: the filters a list shows its rows by.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;
    private QFilter filter;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** All the filters: the list's and the one set. */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all.toArray(new QFilter[0]);
    }
}
