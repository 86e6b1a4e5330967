// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

/** A selected list row: its primary key, number, name and index in the list. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow() {
    }
    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }
    public ListSelectedRow(Object primaryKeyValue, String number, String name, int rowKey) {
        this(primaryKeyValue);
        this.number = number;
        this.name = name;
        this.rowKey = rowKey;
    }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public int getRowKey() { return rowKey; }

    @Override
    public String toString() { return String.valueOf(primaryKeyValue); }
}
