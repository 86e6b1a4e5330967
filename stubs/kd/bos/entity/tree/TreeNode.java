// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A node of a tree view. */
public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private String type;
    private String data;
    private String icon;
    private List<TreeNode> children;

    public TreeNode() {
    }
    /** TreeNode(parent id, id, text, opened). */
    public TreeNode(String a0, String a1, String a2, boolean a3) {
        this.parentid = a0;
        this.id = a1;
        this.text = a2;
        this.isOpened = a3;
    }
    public void addChild(TreeNode a0) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(a0);
    }
    public void addChildren(List<TreeNode> a0) {
        for (TreeNode child : a0) {
            addChild(child);
        }
    }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> a0) { this.children = a0; }
    public String getId() { return id; }
    public void setId(String a0) { this.id = a0; }
    public String getParentid() { return parentid; }
    public void setParentid(String a0) { this.parentid = a0; }
    public String getText() { return text; }
    public void setText(String a0) { this.text = a0; }
    public String getType() { return type; }
    public void setType(String a0) { this.type = a0; }
    public String getData() { return data; }
    public void setData(String a0) { this.data = a0; }
    public String getIcon() { return icon; }
    public void setIcon(String a0) { this.icon = a0; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean a0) { this.isOpened = a0; }

    /** This node, or the node below it with the id; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The node as the client reports it in a tree state (id, parentid, text, type, data). */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("parentid", parentid);
        map.put("text", text);
        map.put("type", type);
        map.put("data", data);
        return map;
    }
}
