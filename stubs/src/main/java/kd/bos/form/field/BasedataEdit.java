// Stand-in for the Cosmic platform's BasedataEdit: a base-data field whose button opens the F7 list, raising beforeF7Select first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private List<QFilter> qFilters;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The filters set on the field; null when none. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The user clicks the field's button: the listeners may set the list's filters, then the F7 list opens. */
    @Override
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getModel().getProperty(getKey()), parameter);
        f7Listeners.forEach(l -> l.beforeF7Select(e));
        getView().showForm(parameter);
    }
}
