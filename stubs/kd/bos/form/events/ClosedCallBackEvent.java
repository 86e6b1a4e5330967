// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent() {
        super(new Object());
    }
    public ClosedCallBackEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }
    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
}
