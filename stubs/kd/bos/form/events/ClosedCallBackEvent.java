// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    public ClosedCallBackEvent() {
        super(new Object());
    }
    public ClosedCallBackEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getActionId() { return null; }
    public Object getReturnData() { return null; }
}
