// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Before an operation runs; the source is the operation (FormOperate). cancel may be set directly. */
public class BeforeDoOperationEventArgs extends java.util.EventObject {
    public boolean cancel;
    private String cancelMessage;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private Map<String, String> varMap = new HashMap<>();

    public BeforeDoOperationEventArgs() {
        super(new Object());
    }
    public BeforeDoOperationEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData, Map<String, String> varMap) {
        this(source);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
        if (varMap != null) {
            this.varMap = varMap;
        }
    }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public Map<String, String> getVarMap() { return varMap; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
