// Stand-in for the Cosmic platform's FilterParameter: the filter a list control is given.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
