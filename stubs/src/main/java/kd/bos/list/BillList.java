// Stand-in for the Cosmic platform's BillList: the grid of a list form. It loads its rows through the list
// plug-ins (setFilter, createListDataProvider) and keeps what the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final Set<HyperLinkClickListener> hyperLinkClickListeners = new LinkedHashSet<>();
    private final Set<Object> setFilterListeners = new LinkedHashSet<>();
    private final Set<Object> providerListeners = new LinkedHashSet<>();
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private DynamicObjectCollection currentRows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int pageIndex;
    private int pageRows = 20;
    private String listFields;

    public String getEntityId() {
        Object billFormId = getView().getFormShowParameter().getCustomParam("billFormId");
        return billFormId == null ? getView().getFormId() : (String) billFormId;
    }

    public DynamicObjectType getEntityType() {
        return new DynamicObjectType(getEntityId());
    }

    /**
     * Only stored: nothing in this stub calls these listeners, whereas the platform calls them
     * when a hyperlink cell is clicked.
     */
    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** The platform's own data-permission filters for this list. */
    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The list's own filter: its rows are those it lets through. */
    public void setFilterParameter(FilterParameter filterParameter) {
        qFilters.clear();
        qFilters.add(filterParameter.getFilter());
    }

    /** Loads the current page: setFilter, then createListDataProvider, then the provider's rows. */
    public void refresh() {
        List<Object> filterListeners = new ArrayList<>(setFilterListeners);
        List<Object> creators = new ArrayList<>(providerListeners);
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : proxy == null ? new ArrayList<IFormPlugin>() : proxy.getPlugIns()) {
            if (plugin instanceof IListPlugin && !filterListeners.contains(plugin)) {
                filterListeners.add(plugin);
            }
            if (plugin instanceof IListPlugin && !creators.contains(plugin)) {
                creators.add(plugin);
            }
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(qFilters), new ArrayList<>(dataPermQFilters));
        for (Object listener : filterListeners) {
            if (listener instanceof SetFilterListener) {
                ((SetFilterListener) listener).setFilter(filterEvent);
            } else {
                ((IListPlugin) listener).setFilter(filterEvent);
            }
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (Object listener : creators) {
            if (listener instanceof CreateListDataProviderListener) {
                ((CreateListDataProviderListener) listener).createListDataProvider(providerArgs);
            } else {
                ((IListPlugin) listener).createListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        if (filterEvent.getDataPermQFilters() != null) {
            filters.addAll(filterEvent.getDataPermQFilters());
        }
        provider.setQueryInfo(getEntityId(), filters);
        provider.setListFields(listFields);
        currentRows = provider.getData(pageIndex * pageRows, pageRows);
        // the selection stays on the rows still shown
        selectedRows.removeIf(selected -> currentRows.stream().noneMatch(row -> selected.getPrimaryKeyValue().equals(row.getPkValue())));
    }

    /** The list's columns (from its layout line); without them the rows are whole objects. */
    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    public DynamicObjectCollection getCurrentRows() {
        return currentRows;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** The user selects rows of the current page. */
    public void selectRows(int[] rowIndexes) {
        selectedRows.clear();
        for (int index : rowIndexes) {
            DynamicObject row = currentRows.get(index);
            selectedRows.add(new ListSelectedRow(row.getPkValue()));
        }
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        currentRows.forEach(row -> all.add(new ListSelectedRow(row.getPkValue())));
        return all;
    }
}
