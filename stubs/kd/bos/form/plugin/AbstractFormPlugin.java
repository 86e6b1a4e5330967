// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Base of form plug-ins. The host makes one per plug-in class the form file names, binds it to its view
 * and calls the callbacks in the host's order (see chatbi.host.Host); the bodies here do nothing.
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    public AbstractFormPlugin() {
    }

    /** Host side: the view the plug-in belongs to. */
    public void setView(IFormView view) { this.view = view; }

    /** Registers this plug-in as click listener of the controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addListener(ClickListener.class, this);
        }
    }

    /** Registers this plug-in as item click listener of the toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addListener(ItemClickListener.class, this);
        }
    }
    public void afterAddRow(AfterAddRowEventArgs e) { }
    public void afterBindData(EventObject e) { }
    public void afterCopyData(EventObject e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void beforeBindData(EventObject e) { }
    public void beforeClick(BeforeClickEvent e) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) { }
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    public void beforeItemClick(BeforeItemClickEvent e) { }
    public void beforePropertyChanged(PropertyChangedArgs e) { }
    public void click(EventObject e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }
    public void createNewData(BizDataEventArgs e) { }
    public void customEvent(CustomEventArgs e) { }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }
    public void getEntityType(GetEntityTypeEventArgs e) { }
    public IDataModel getModel() { return view.getModel(); }
    public PageCache getPageCache() { return view.getPageCache(); }
    public String getPluginName() { return getClass().getName(); }
    public IFormView getView() { return view; }
    public void initialize() { }
    public void itemClick(ItemClickEvent e) { }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) { }
    public void loadData(LoadDataEventArgs e) { }
    public void onGetControl(OnGetControlArgs e) { }
    public void preOpenForm(PreOpenFormEventArgs e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    public void registerListener(EventObject e) { }
}
