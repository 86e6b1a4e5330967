// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class UploadEvent extends java.util.EventObject {
    public UploadEvent() {
        super(new Object());
    }
    public UploadEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getCallbackKey() { return null; }
    public Object[] getUrls() { return null; }
    public void setCancel(boolean a0) { }
    public void setCancelMsg(String a0) { }
}
