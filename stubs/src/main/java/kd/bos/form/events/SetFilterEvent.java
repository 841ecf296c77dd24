// Stand-in for the Cosmic platform's SetFilterEvent: the filters of a list about to load.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<QFilter> qFilters;
    private transient List<QFilter> dataPermQFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> dataPermQFilters) {
        super(source);
        this.qFilters = qFilters;
        this.dataPermQFilters = dataPermQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }
}
