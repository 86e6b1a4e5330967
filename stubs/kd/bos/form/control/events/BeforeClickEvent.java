// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private boolean cancel;

    public BeforeClickEvent() {
        super(new Object());
    }
    public BeforeClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
