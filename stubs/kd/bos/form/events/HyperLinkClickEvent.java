// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent() {
        super(new Object());
    }
    public HyperLinkClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }
    public String getFieldName() { return fieldName; }
    public int getRowIndex() { return rowIndex; }
}
