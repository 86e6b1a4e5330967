// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.tree;

import java.util.List;

public class TreeMenuNode {
    public TreeMenuNode() {
    }
    public List<TreeMenuNode> getChildren() { return null; }
    public Object getText() { return null; }
}
