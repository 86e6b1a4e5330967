// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public DataEntityBase() {
    }
    public abstract Object getPkValue();
}
