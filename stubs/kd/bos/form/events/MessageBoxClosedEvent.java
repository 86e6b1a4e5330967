// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends java.util.EventObject {
    public MessageBoxClosedEvent() {
        super(new Object());
    }
    public MessageBoxClosedEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getCallBackId() { return null; }
    public MessageBoxResult getResult() { return null; }
}
