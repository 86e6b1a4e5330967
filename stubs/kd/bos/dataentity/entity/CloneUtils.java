// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

public class CloneUtils {
    public CloneUtils() {
    }
    public CloneUtils(boolean a0, boolean a1) {
    }
    public Object clone(DynamicObject a0) { return null; }
}
