// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class ListboxEvent extends java.util.EventObject {
    public ListboxEvent() {
        super(new Object());
    }
    public ListboxEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getItemId() { return null; }
    public Object getSource() { return null; }
}
