// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;

/** Base of list plug-ins: the form callbacks plus the list's (filter, data provider, row click, hyperlink). */
public class AbstractListPlugin extends AbstractFormPlugin {
    public AbstractListPlugin() {
    }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
    public void listRowClick(ListRowClickEvent evt) { }
    public void setFilter(SetFilterEvent e) { }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }
}
