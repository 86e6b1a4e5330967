// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * A tree: the nodes added to it, the focused node and the selected (checked) nodes. Focusing a
 * node of a single-choice tree also selects it.
 */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focus;
    private final Map<String, TreeNode> selected = new LinkedHashMap<>();
    private boolean multi;

    public TreeView() {
    }
    public void addNode(TreeNode root) { nodes.add(root); }
    public void addNodes(List<TreeNode> roots) { nodes.addAll(roots); }
    public void addTreeNodeClickListener(TreeNodeClickListener listener) { addListener(TreeNodeClickListener.class, listener); }
    public void deleteAllNodes() {
        nodes.clear();
        focus = null;
        selected.clear();
    }
    public void focusNode(TreeNode node) {
        focus = node;
        if (!multi) {
            selected.clear();
            if (node != null) {
                selected.put(node.getId(), node);
            }
        }
    }
    /** Host side: the user clicks the node with the id; it gets the focus and the node click listeners are told. */
    public void clickNode(String id) {
        TreeNode node = getTreeNode(id);
        if (node == null) {
            throw new IllegalArgumentException("no node " + id + " in tree " + getKey());
        }
        focusNode(node);
        for (TreeNodeClickListener listener : getListeners(TreeNodeClickListener.class)) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), id));
        }
    }
    /** Host side: marks the nodes with these ids as the selected ones. */
    public void checkNodes(List<String> ids) {
        selected.clear();
        for (String id : ids) {
            TreeNode node = getTreeNode(id);
            if (node != null) {
                selected.put(id, node);
            }
        }
    }
    /** The node with the id among all nodes added (children included), or null. */
    public TreeNode getTreeNode(String id) {
        for (TreeNode root : nodes) {
            TreeNode node = root.getTreeNode(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
    public List<TreeNode> getNodes() { return nodes; }
    public TreeNode getFocus() { return focus; }
    public TreeState getTreeState() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TreeNode node : selected.values()) {
            list.add(node.toMap());
        }
        return new TreeState(focus == null ? new LinkedHashMap<>() : focus.toMap(), list);
    }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void setRestrictCheckEffectiveArea(boolean restrictCheckEffectiveArea) { }

    @Override
    public String toString() {
        return "focus " + (focus == null ? null : focus.getId()) + ", selected " + selected.keySet() + ", " + nodes.size() + " root nodes";
    }
}
