// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    public BeforeDoOperationEventArgs() {
        super(new Object());
    }
    public BeforeDoOperationEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public boolean cancel;
    public String getCancelMessage() { return null; }
    public ListSelectedRowCollection getListSelectedData() { return null; }
    public Object getSource() { return null; }
    public Map<String,String> getVarMap() { return null; }
    public void setCancel(boolean a0) { }
    public void setCancelMessage(String a0) { }
}
