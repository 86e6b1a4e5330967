// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class BillShowParameter extends FormShowParameter {
    public BillShowParameter() {
    }
    public Object getBillStatus() { return null; }
    public OpenStyle getOpenStyle() { return null; }
    public Object getPkId() { return null; }
    public void setBillStatus(BillOperationStatus a0) { }
    public void setPkId(Object a0) { }
}
