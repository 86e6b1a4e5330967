// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    public RowClickEvent() {
        super(new Object());
    }
    public RowClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public int getRow() { return 0; }
    public Object getSource() { return null; }
}
