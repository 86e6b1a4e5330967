// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

public class RefObject<T> {
    public RefObject() {
    }
}
