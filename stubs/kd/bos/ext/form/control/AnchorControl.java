// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

/** An anchor bar: its items (jumps to parts of the page); highlighting only shapes the client. */
public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();

    public AnchorControl() {
    }
    public void addItems(List<AnchorItems> newItems) { items.addAll(newItems); }
    public List<AnchorItems> getItems() { return items; }
    public void setHighlight(boolean highlight) { }
}
