// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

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

public class BillList extends Control {
    public BillList() {
    }
    public void addActiveViewListener(ActiveViewListener a0) { }
    public void addBeforeBindDataListener(BeforeBindDataListener a0) { }
    public void addClickListener(ClickListener a0) { }
    public void addCreateListColumnsListener(CreateListColumnsListener a0) { }
    public void addCreateListDataProviderListener(CreateListDataProviderListener a0) { }
    public void addHyperClickListener(HyperLinkClickListener a0) { }
    public void addPackageDataListener(PackageDataListener a0) { }
    public void addPagerClickListener(PagerClickListener a0) { }
    public void addQueryExceedMaxCountListener(QueryExceedMaxCountListener a0) { }
    public ListFilterParameter getClientQueryFilterParameter() { return null; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return null; }
    public String getDefaultView() { return null; }
    public ListEntryState getEntryState() { return null; }
    public ListFilterParameter getQueryFilterParameter() { return null; }
    public ListSelectedRowCollection getSelectedRows() { return null; }
    public void refresh() { }
    public void selectRows() { }
    public void selectRows(int[] a0) { }
    public void setMulti(boolean a0) { }
}
