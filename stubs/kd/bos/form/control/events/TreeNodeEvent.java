// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    public TreeNodeEvent() {
        super(new Object());
    }
    public TreeNodeEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public Object getSource() { return null; }
}
