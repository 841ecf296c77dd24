// Stand-in for the Cosmic platform's AbstractFormPlugin: the base of form plug-ins.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener, IDataModelChangeListener {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /**
     * Ignores the keys and registers on the view, unlike the platform, which registers on each
     * named control.
     */
    public void addItemClickListeners(String... keys) {
        view.addItemClickListener(this);
    }
}
