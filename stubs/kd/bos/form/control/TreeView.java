// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    public TreeView() {
    }
    public void addNode(TreeNode a0) { }
    public void addNodes(List<TreeNode> a0) { }
    public void addTreeNodeClickListener(TreeNodeClickListener a0) { }
    public void deleteAllNodes() { }
    public void focusNode(TreeNode a0) { }
    public TreeState getTreeState() { return null; }
    public void setMulti(boolean a0) { }
    public void setRestrictCheckEffectiveArea(boolean a0) { }
}
