// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
    public TreeState() {
    }
    public Map<String,Object> getFocusNode() { return null; }
    public List<String> getSelectedNodeId() { return null; }
    public List<Map<String,Object>> getSelectedNodes() { return null; }
}
