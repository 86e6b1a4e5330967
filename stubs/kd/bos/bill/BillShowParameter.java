// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill; with a primary key the bill row is loaded instead of created. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public BillShowParameter() {
    }
    public Object getBillStatus() { return billStatus; }
    /** The bill status decides the form's status too. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(kd.bos.bill.OperationStatus.valueOf(billStatus.name()));
    }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
}
