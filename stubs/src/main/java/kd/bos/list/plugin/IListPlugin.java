// Stand-in for the Cosmic platform's IListPlugin: a plug-in of a list, told when it loads.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void createListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
