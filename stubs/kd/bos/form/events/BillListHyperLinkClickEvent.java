// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent() {
    }
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }
    public ListSelectedRow getCurrentRow() { return currentRow; }
}
