// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    public BillListHyperLinkClickEvent() {
    }
    public ListSelectedRow getCurrentRow() { return null; }
}
