// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.operatecol.OperationColItem;

/** An operation column of an entry grid: its items; clicking one calls the item click listeners. */
public class OperationColumn extends Control {
    private List<OperationColItem> items = new ArrayList<>();

    public OperationColumn() {
    }
    public void addItemClickListener(ItemClickListener listener) { addListener(ItemClickListener.class, listener); }
    public List<OperationColItem> getOperationColItems() { return items; }
    public void setOperationColItems(List<OperationColItem> items) { this.items = items; }
}
