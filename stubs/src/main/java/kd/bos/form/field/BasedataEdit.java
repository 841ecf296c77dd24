// Stand-in for the Cosmic platform's BasedataEdit: a basedata (F7) field; its button raises beforeF7Select, then opens the F7 list with the filters set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The filters set on the field; null when none. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The user clicks the field's button: the listeners may filter the F7 list, then it opens; the filters it opens with. */
    public List<QFilter> openF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getModel().getProperty(getKey()), parameter);
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(e));
        parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        getView().showForm(parameter);
        return Arrays.asList(parameter.getListFilterParameter().toArray());
    }

    @Override
    public void click() {
        openF7();
    }
}
