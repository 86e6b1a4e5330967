// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.entity.tree.TreeMenuNode;

public class TreeMenuAddNodesEvent extends java.util.EventObject {
    public TreeMenuAddNodesEvent() {
        super(new Object());
    }
    public TreeMenuAddNodesEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<TreeMenuNode> getNodes() { return null; }
}
