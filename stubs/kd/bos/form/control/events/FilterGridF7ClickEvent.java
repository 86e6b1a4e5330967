// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class FilterGridF7ClickEvent extends java.util.EventObject {
    private boolean cancel;

    public FilterGridF7ClickEvent() {
        super(new Object());
    }
    public FilterGridF7ClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
