// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    public ListOperationColumnDesc() {
    }
}
