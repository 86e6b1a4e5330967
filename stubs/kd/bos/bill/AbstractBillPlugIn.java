// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public AbstractBillPlugIn() {
    }
    public void addClickListeners(String a0) { }
    public void addClickListeners(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) { }
    public void addItemClickListeners(String a0) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs a0) { }
    public void closedCallBack(ClosedCallBackEvent a0) { }
    public CardEntry getControl(String a0) { return null; }
    public IDataModel getModel() { return null; }
    public IFormView getView() { return null; }
    public void propertyChanged(PropertyChangedArgs a0) { }
    public void registerListener(EventObject a0) { }
}
