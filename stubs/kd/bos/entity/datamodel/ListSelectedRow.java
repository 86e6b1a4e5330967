// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    public ListSelectedRow() {
    }
    public String getName() { return null; }
    public Object getPrimaryKeyValue() { return null; }
}
