// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    public HyperLinkClickArgs() {
        super(new Object());
    }
    public HyperLinkClickArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getFieldName() { return null; }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return null; }
    public void setCancel(boolean a0) { }
}
