// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dlock;

public class DLock {
    public DLock() {
    }
    public static DLock create(String a0) { return null; }
    public static void forceUnlock(String[] a0) { }
    public boolean tryLock(int a0) { return false; }
    public void unlock() { }
}
