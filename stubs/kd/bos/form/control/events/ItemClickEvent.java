// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    public ItemClickEvent() {
        super(new Object());
    }
    public ItemClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getItemKey() { return null; }
}
