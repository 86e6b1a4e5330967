// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operatecol;

public class OperationColItem {
    public OperationColItem() {
    }
    public String getOperationKey() { return null; }
    public void setLocked(boolean a0) { }
    public void setVisible(boolean a0) { }
}
