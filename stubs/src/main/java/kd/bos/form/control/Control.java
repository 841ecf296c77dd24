// Stand-in for the Cosmic platform's Control: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    private IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: beforeClick, then click, to each listener. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            listener.beforeClick(before);
            if (!before.isCancel()) {
                listener.click(new EventObject(this));
            }
        }
    }
}
