// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, ADDNEW, VIEW;
    public Object valueOf() { return null; }
}
