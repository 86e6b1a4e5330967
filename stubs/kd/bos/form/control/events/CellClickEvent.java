// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    public CellClickEvent() {
        super(new Object());
    }
    public CellClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getFieldKey() { return null; }
    public int getRow() { return 0; }
}
