// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;

/** A navigation menu: the nodes it shows, after its add-nodes listeners have seen them. */
public class TreeMenu extends Control {
    private List<TreeMenuNode> nodes = new ArrayList<>();

    public TreeMenu() {
    }
    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) { addListener(TreeMenuAddNodesListener.class, listener); }
    /** Host side: shows the nodes; listeners may drop some. */
    public void addNodes(List<TreeMenuNode> menuNodes) {
        List<TreeMenuNode> list = new ArrayList<>(menuNodes);
        for (TreeMenuAddNodesListener listener : getListeners(TreeMenuAddNodesListener.class)) {
            listener.addNodes(new TreeMenuAddNodesEvent(this, list));
        }
        nodes.addAll(list);
    }
    public List<TreeMenuNode> getNodes() { return nodes; }
}
