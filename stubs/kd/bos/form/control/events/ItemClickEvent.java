// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private String itemKey;

    public ItemClickEvent() {
        super(new Object());
    }
    public ItemClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public ItemClickEvent(Object source, String itemKey) {
        this(source);
        this.itemKey = itemKey;
    }
    public String getItemKey() { return itemKey; }
}
