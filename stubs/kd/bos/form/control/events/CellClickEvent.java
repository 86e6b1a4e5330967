// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    private String fieldKey;
    private int row;

    public CellClickEvent() {
        super(new Object());
    }
    public CellClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public CellClickEvent(Object source, String fieldKey, int row) {
        this(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }
    public String getFieldKey() { return fieldKey; }
    public int getRow() { return row; }
}
