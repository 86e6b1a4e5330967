// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent() {
        super(new Object());
    }
    public TreeNodeEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }
    public Object getParentNodeId() { return parentNodeId; }
    public Object getNodeId() { return nodeId; }
}
