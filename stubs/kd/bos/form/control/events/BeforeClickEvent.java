// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    public BeforeClickEvent() {
        super(new Object());
    }
    public BeforeClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public Object getSource() { return null; }
    public void setCancel(boolean a0) { }
}
