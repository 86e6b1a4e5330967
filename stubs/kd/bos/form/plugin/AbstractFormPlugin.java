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
    public void afterAddRow(AfterAddRowEventArgs a0) { }
    public void afterBindData(EventObject a0) { }
    public void afterCopyData(EventObject a0) { }
    public void afterCreateNewData(EventObject a0) { }
    public void afterDeleteRow(AfterDeleteRowEventArgs a0) { }
    public void afterDoOperation(AfterDoOperationEventArgs a0) { }
    public void beforeBindData(EventObject a0) { }
    public void beforeClick(BeforeClickEvent a0) { }
    public void beforeClosed(BeforeClosedEvent a0) { }
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs a0) { }
    public void beforeDeleteRow(BeforeDeleteRowEventArgs a0) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs a0) { }
    public void beforeItemClick(BeforeItemClickEvent a0) { }
    public void beforePropertyChanged(PropertyChangedArgs a0) { }
    public void click(EventObject a0) { }
    public void closedCallBack(ClosedCallBackEvent a0) { }
    public void confirmCallBack(MessageBoxClosedEvent a0) { }
    public void createNewData(BizDataEventArgs a0) { }
    public void customEvent(CustomEventArgs a0) { }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }
    public void getEntityType(GetEntityTypeEventArgs a0) { }
    public IDataModel getModel() { return view.getModel(); }
    public PageCache getPageCache() { return view.getPageCache(); }
    public String getPluginName() { return getClass().getName(); }
    public IFormView getView() { return view; }
    public void initialize() { }
    public void itemClick(ItemClickEvent a0) { }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs a0) { }
    public void loadData(LoadDataEventArgs a0) { }
    public void onGetControl(OnGetControlArgs a0) { }
    public void preOpenForm(PreOpenFormEventArgs a0) { }
    public void propertyChanged(PropertyChangedArgs a0) { }
    public void registerListener(EventObject a0) { }
}
