// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {
    public TransferContainer() {
    }
    public List<Object> getSelectedData() { return null; }
    public void setTransferListData(List<TransferNode> a0, List<String> a1) { }
}
