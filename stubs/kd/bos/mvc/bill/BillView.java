// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class BillView implements IFormView {
    public BillView() {
    }
    public IDataModel getModel() { return null; }
}
