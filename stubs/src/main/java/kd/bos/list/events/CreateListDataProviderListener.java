// Stand-in for the Cosmic platform's CreateListDataProviderListener.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
