// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends java.util.EventObject {
    private int row;
    private ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent() {
        super(new Object());
    }
    public ListRowClickEvent(Object source) {
        // A null source becomes a new Object here, whereas java.util.EventObject itself throws
        // IllegalArgumentException when given a null source.
        super(source == null ? new Object() : source);
    }
    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        this(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
    }
    public int getRow() { return row; }
    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
}
