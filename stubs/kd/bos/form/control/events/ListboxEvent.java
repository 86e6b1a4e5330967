// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ListboxEvent extends java.util.EventObject {
    private String itemId;

    public ListboxEvent() {
        super(new Object());
    }
    public ListboxEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public ListboxEvent(Object source, String itemId) {
        this(source);
        this.itemId = itemId;
    }
    public String getItemId() { return itemId; }
}
