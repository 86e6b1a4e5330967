// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public class DataEntityBase {
    public DataEntityBase() {
    }
    public Object getPkValue() { return null; }
}
