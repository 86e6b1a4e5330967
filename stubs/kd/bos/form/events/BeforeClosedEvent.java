// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private boolean cancel;

    public BeforeClosedEvent() {
        super(new Object());
    }
    public BeforeClosedEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
