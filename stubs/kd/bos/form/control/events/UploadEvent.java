// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class UploadEvent extends java.util.EventObject {
    private Object[] urls;
    private String callbackKey;
    private boolean cancel;

    public UploadEvent() {
        super(new Object());
    }
    public UploadEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }
    public Object[] getUrls() { return urls; }
    public String getCallbackKey() { return callbackKey; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    private String cancelMsg;
    public void setCancelMsg(String cancelMsg) { this.cancelMsg = cancelMsg; }
    public String getCancelMsg() { return cancelMsg; }
}
