// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

public class FieldInfo {
    public FieldInfo() {
    }
    public String getFieldComment() { return null; }
    public String getFieldName() { return null; }
    public int getJDBCDataType() { return 0; }
}
