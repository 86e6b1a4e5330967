// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the user did on a tree: the focused node and the selected nodes, as maps of their fields. */
public class TreeState {
    private final Map<String, Object> focusNode;
    private final List<Map<String, Object>> selectedNodes;

    public TreeState() {
        this(null, new ArrayList<>());
    }
    public TreeState(Map<String, Object> focusNode, List<Map<String, Object>> selectedNodes) {
        this.focusNode = focusNode;
        this.selectedNodes = selectedNodes;
    }
    public Map<String,Object> getFocusNode() { return focusNode; }
    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> node : selectedNodes) {
            ids.add((String) node.get("id"));
        }
        return ids;
    }
    public List<Map<String,Object>> getSelectedNodes() { return selectedNodes; }
}
