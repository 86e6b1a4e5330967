// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.entity.tree.TreeMenuNode;

public class TreeMenuAddNodesEvent extends java.util.EventObject {
    private List<TreeMenuNode> nodes;

    public TreeMenuAddNodesEvent() {
        super(new Object());
    }
    public TreeMenuAddNodesEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public TreeMenuAddNodesEvent(Object source, List<TreeMenuNode> nodes) {
        this(source);
        this.nodes = nodes;
    }
    public List<TreeMenuNode> getNodes() { return nodes; }
}
