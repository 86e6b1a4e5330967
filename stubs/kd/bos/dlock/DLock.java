// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named lock held in memory; the stand-in has one user, so a free lock is always granted. */
public class DLock {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;

    public DLock() {
        this("");
    }
    private DLock(String key) {
        this.key = key;
    }
    public static DLock create(String key) { return new DLock(key); }
    /**
     * Timeout is ignored and the answer comes at once; the host lock waits up to the timeout.
     */
    public static void forceUnlock(String... keys) {
        for (String key : keys) {
            HELD.remove(key);
        }
    }
    /** Granted when nobody holds the key or this lock already does. */
    public boolean tryLock(int timeout) {
        DLock holder = HELD.putIfAbsent(key, this);
        return holder == null || holder == this;
    }
    public void unlock() { HELD.remove(key, this); }
}
