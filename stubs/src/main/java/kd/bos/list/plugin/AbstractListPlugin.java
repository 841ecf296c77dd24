// Stand-in for the Cosmic platform's AbstractListPlugin: the base of list plug-ins; toolbar clicks reach it.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        view.addItemClickListener(this);
    }
}
