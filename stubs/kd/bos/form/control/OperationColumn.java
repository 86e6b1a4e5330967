// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    public OperationColumn() {
    }
    public void addItemClickListener(ItemClickListener a0) { }
    public List<OperationColItem> getOperationColItems() { return null; }
    public IFormView getView() { return null; }
    public void setOperationColItems(List<OperationColItem> a0) { }
}
