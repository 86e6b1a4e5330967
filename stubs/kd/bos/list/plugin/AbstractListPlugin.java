// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public AbstractListPlugin() {
    }
    public void addClickListeners(Object a0) { }
    public void addClickListeners(String a0, String a1) { }
    public void addItemClickListeners(String a0) { }
    public void afterBindData(EventObject a0) { }
    public void afterCreateNewData(EventObject a0) { }
    public void afterDoOperation(AfterDoOperationEventArgs a0) { }
    public void beforeBindData(EventObject a0) { }
    public void beforeClick(BeforeClickEvent a0) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs a0) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs a0) { }
    public void billListHyperLinkClick(HyperLinkClickArgs a0) { }
    public void click(EventObject a0) { }
    public void closedCallBack(ClosedCallBackEvent a0) { }
    public void confirmCallBack(MessageBoxClosedEvent a0) { }
    public <T extends Control> T getControl(String a0) { return null; }
    public PageCache getPageCache() { return null; }
    public ListSelectedRowCollection getSelectedRows() { return null; }
    public IFormView getView() { return null; }
    public void initialize() { }
    public void itemClick(ItemClickEvent a0) { }
    public void listRowClick(ListRowClickEvent a0) { }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs a0) { }
    public void onGetControl(OnGetControlArgs a0) { }
    public void registerListener(EventObject a0) { }
    public void setFilter(SetFilterEvent a0) { }
}
