/* Stand-in for the platform (not part of the permission module): a list control. It keeps its columns,
   its data-provider listeners and the rows it shows (setData). getData(start, limit) fetches a page the
   way the list does: it lets every listener replace the provider (default: a plain ListDataProvider),
   hands the rows to that provider and returns what the provider's getData gives. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;

public class BillList {
    private List<IListColumn> listColumns = new ArrayList<>();
    private final List<CreateListDataProviderListener> listeners = new ArrayList<>();
    private DynamicObjectCollection data;

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return listeners;
    }

    public void setData(DynamicObjectCollection data) {
        this.data = data;
    }

    public ListDataProvider createListDataProvider() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        for (CreateListDataProviderListener l : listeners) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setData(data);
        return provider;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return createListDataProvider().getData(start, limit);
    }
}
