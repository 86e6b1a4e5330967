// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Data locks held in memory: who holds the lock on an object of an entity for an operation. */
public class DataMutex {
    /** entity + "/" + object id -> lock info (userid, opkey, groupid). */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public DataMutex() {
    }
    public static DataMutex create() { return new DataMutex(); }
    /** Engine side: the host forgets every lock when it starts afresh. */
    public static void releaseAll() { LOCKS.clear(); }
    /** Lock info of the object (userid, opkey, groupid), or an empty map when it is free. */
    public Map<String,String> getLockInfo(String id, String groupId, String entity) {
        // The groupId argument is ignored here, so a lock is found under any group, unlike the
        // host, which looks the lock up within the named group.
        Map<String, String> info = LOCKS.get(entity + "/" + id);
        return info == null ? new HashMap<>() : new HashMap<>(info);
    }
    /** Takes the lock for the user; granted when free or already the user's. */
    public boolean require(String entity, String id, String opKey, String userId) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("opkey", opKey);
        info.put("groupid", "default_netctrl");
        Map<String, String> held = LOCKS.putIfAbsent(entity + "/" + id, info);
        return held == null || userId.equals(held.get("userid"));
    }
    public void release(String entity, String id, String userId) {
        Map<String, String> held = LOCKS.get(entity + "/" + id);
        if (held != null && userId.equals(held.get("userid"))) {
            LOCKS.remove(entity + "/" + id);
        }
    }
}
