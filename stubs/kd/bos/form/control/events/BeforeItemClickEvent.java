// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends java.util.EventObject {
    public BeforeItemClickEvent() {
        super(new Object());
    }
    public BeforeItemClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getItemKey() { return null; }
    public Object getSource() { return null; }
    public void setCancel(boolean a0) { }
}
