// Stand-in for the Cosmic platform's BasedataEdit: a basedata (F7) field, whose F7 list the plug-ins may filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the F7 list: its listeners filter it; the filters it opens with. */
    public List<QFilter> openF7() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, new FieldProp(getKey()));
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(e));
        return e.getCustomQFilters();
    }
}
