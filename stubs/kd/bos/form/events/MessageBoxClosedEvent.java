// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private String callBackId;
    private MessageBoxResult result;

    public MessageBoxClosedEvent() {
        super(new Object());
    }
    public MessageBoxClosedEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        this(source);
        this.callBackId = callBackId;
        this.result = result;
    }
    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
}
