// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    public TreeNode() {
    }
    public TreeNode(String a0, String a1, String a2, boolean a3) {
    }
    public void addChild(TreeNode a0) { }
    public void addChildren(List<TreeNode> a0) { }
    public List<TreeNode> getChildren() { return null; }
    public String getId() { return null; }
    public Object getParentid() { return null; }
    public String getText() { return null; }
    public Object getType() { return null; }
    public void setChildren(List<TreeNode> a0) { }
    public void setData(String a0) { }
    public void setIcon(String a0) { }
    public void setId(String a0) { }
    public void setIsOpened(boolean a0) { }
    public void setParentid(String a0) { }
    public void setText(String a0) { }
    public void setType(String a0) { }
}
