// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends java.util.EventObject {
    private String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent() {
        super(new Object());
    }
    public BeforeItemClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeItemClickEvent(Object source, String itemKey) {
        this(source);
        this.itemKey = itemKey;
    }
    public String getItemKey() { return itemKey; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
