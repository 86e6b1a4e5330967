// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import chatbi.host.Host;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.QueryExceedMaxCountListener;

/**
 * A list of rows of an entity (the list view's "billlistap", or a card list on a form). The host binds
 * it: filters, data provider, rows. Selection is by row (the rows' "id" is the primary key).
 */
public class BillList extends Control {
    private String entityId;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final ListEntryState entryState = new ListEntryState();
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private boolean multi = true;

    public BillList() {
    }
    public void addActiveViewListener(ActiveViewListener l) { addListener(ActiveViewListener.class, l); }
    public void addBeforeBindDataListener(BeforeBindDataListener l) { addListener(BeforeBindDataListener.class, l); }
    public void addClickListener(ClickListener l) { addListener(ClickListener.class, l); }
    public void addCreateListColumnsListener(CreateListColumnsListener l) { addListener(CreateListColumnsListener.class, l); }
    public void addCreateListDataProviderListener(CreateListDataProviderListener l) { addListener(CreateListDataProviderListener.class, l); }
    public void addHyperClickListener(HyperLinkClickListener l) { addListener(HyperLinkClickListener.class, l); }
    public void addPackageDataListener(PackageDataListener l) { addListener(PackageDataListener.class, l); }
    public void addPagerClickListener(PagerClickListener l) { addListener(PagerClickListener.class, l); }
    public void addQueryExceedMaxCountListener(QueryExceedMaxCountListener l) { addListener(QueryExceedMaxCountListener.class, l); }

    /** The listed entity (bill form id). */
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    /** Host side: the rows after binding. */
    public DynamicObjectCollection getRows() { return rows; }
    public void setRows(DynamicObjectCollection rows) { this.rows = rows; }
    public List<IListColumn> getColumns() { return columns; }

    public ListFilterParameter getClientQueryFilterParameter() { return clientQueryFilterParameter; }
    public ListFilterParameter getQueryFilterParameter() { return queryFilterParameter; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return currentRow; }
    public String getDefaultView() { return "list"; }
    public ListEntryState getEntryState() { return entryState; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public boolean isMulti() { return multi; }

    /** Binds the list again (filters, provider, rows). */
    public void refresh() {
        if (getView() != null) {
            Host.bindList(getView(), this);
        }
    }

    /** Host side: the user switches the list to another view (gridview, cardview); the active-view listeners are told. */
    public void activeView(String viewKey) {
        for (ActiveViewListener l : getListeners(ActiveViewListener.class)) {
            l.activeView(new kd.bos.form.control.events.ActiveViewEvent(this, viewKey));
        }
    }

    /** Clears the selection. */
    public void selectRows() {
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    /** Selects rows by their index in the list. */
    public void selectRows(int[] indexes) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                sel.add(rowAt(i));
            }
        }
        selectedRows = sel;
        currentRow = sel.isEmpty() ? null : sel.get(sel.size() - 1);
    }

    /** Selects rows by primary key (the user ticks them). */
    public void selectRowsByPk(List<Object> pks) {
        List<Integer> idx = new ArrayList<>();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    idx.add(i);
                }
            }
        }
        selectRows(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The selected-row description of row i. */
    public ListSelectedRow rowAt(int i) {
        DynamicObject r = rows.get(i);
        Object number = r.containsProperty("number") ? r.get("number") : r.get("billno");
        Object name = r.containsProperty("name") ? r.get("name") : null;
        return new ListSelectedRow(r.getPkValue(), number == null ? null : String.valueOf(number),
                name == null ? null : String.valueOf(name), i);
    }
}
