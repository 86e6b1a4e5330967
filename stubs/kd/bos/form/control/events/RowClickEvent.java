// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private int row;

    public RowClickEvent() {
        super(new Object());
    }
    public RowClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public RowClickEvent(Object source, int row) {
        this(source);
        this.row = row;
    }
    public int getRow() { return row; }
}
