// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operatecol;

/** An item (link) of an operation column; locked and visible only shape the client. */
public class OperationColItem {
    private String operationKey;
    private boolean locked;
    private boolean visible = true;

    public OperationColItem() {
    }
    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
