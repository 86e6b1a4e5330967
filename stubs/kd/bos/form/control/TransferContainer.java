// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.transfer.TransferNode;

/** A transfer list: its items and the ids the user moved to the selected side. */
public class TransferContainer extends Control {
    private List<TransferNode> items = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();

    public TransferContainer() {
    }
    /** The selected items as the client sends them: one map {id, text} per selected id, in selection order. */
    public List<Object> getSelectedData() {
        List<Object> data = new ArrayList<>();
        for (Object id : selected) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("text", items.stream().filter(n -> n.getId().equals(id)).map(TransferNode::getText).findFirst().orElse(null));
            data.add(item);
        }
        return data;
    }
    /** Host side: the ids the user selected. */
    public void setSelectedData(List<Object> ids) { this.selected = new ArrayList<>(ids); }
    public List<TransferNode> getTransferListData() { return items; }
    /** setTransferListData(items, ids selected at the start). */
    public void setTransferListData(List<TransferNode> items, List<String> selectedIds) {
        this.items = items;
        this.selected = selectedIds == null ? new ArrayList<>() : new ArrayList<>(selectedIds);
    }

    @Override
    public String toString() {
        List<String> all = new ArrayList<>();
        items.forEach(n -> all.add(n.getId() + "=" + n.getText()));
        return "items " + all + ", selected " + selected;
    }
}
