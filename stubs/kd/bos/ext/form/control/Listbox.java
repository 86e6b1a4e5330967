// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** A list box: its items and the active one; clicking an item activates it and tells the listeners. */
public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private String activeItem;

    public Listbox() {
    }
    public void activeItem(String itemId) { this.activeItem = itemId; }
    public String getActiveItem() { return activeItem; }
    public void addItems(List<ListboxItem> newItems) { items.addAll(newItems); }
    public List<ListboxItem> getItems() { return items; }
    public void addListboxClickListener(ListboxClickListener listener) { addListener(ListboxClickListener.class, listener); }

    /** Host side: the user clicks the item with this id. */
    public void click(String itemId) {
        activeItem = itemId;
        for (ListboxClickListener listener : getListeners(ListboxClickListener.class)) {
            listener.listboxClick(new ListboxEvent(this, itemId));
        }
    }

    @Override
    public String toString() {
        return "active " + activeItem + ", items " + items.stream().map(ListboxItem::getId).collect(java.util.stream.Collectors.toList());
    }
}
