// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;
}
