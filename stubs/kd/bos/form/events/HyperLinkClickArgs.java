// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    private HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs() {
        super(new Object());
    }
    public HyperLinkClickArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        this(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public String getFieldName() { return hyperLinkClickEvent == null ? null : hyperLinkClickEvent.getFieldName(); }
}
