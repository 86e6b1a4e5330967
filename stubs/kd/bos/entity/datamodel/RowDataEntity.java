// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

public class RowDataEntity {
    public RowDataEntity() {
    }
    public int getRowIndex() { return 0; }
}
