// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** After the user picked a row in the F7 list of a base data field. */
public class AfterF7SelectEvent extends java.util.EventObject {
    private int currentRowIndex;
    private ListSelectedRow listSelectedRow;

    public AfterF7SelectEvent() {
        super(new Object());
    }
    public AfterF7SelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRow listSelectedRow) {
        this(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRow = listSelectedRow;
    }
    public int getCurrentRowIndex() { return currentRowIndex; }
    public ListSelectedRow getListSelectedRow() { return listSelectedRow; }
}
