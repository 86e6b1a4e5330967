/*
 * Keeps string values in memory, in one concurrent map per region. A region's map is created on
 * the first set for that region. Each value carries an absolute expiry time, which is checked
 * lazily when the value is read.
 */
package kd.ai.chatbi.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按区域划分的带过期时间的字符串缓存
 */
public class CacheUtils {

    private static final Map<String, Map<String, Entry>> REGIONS = new ConcurrentHashMap<>();

    /**
     * expireAt is an epoch-millisecond deadline, or 0 for an entry that never expires.
     */
    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    /**
     * @return 缓存值，不存在或已过期时为 null
     */
    public static String get(String region, String key) {
        Map<String, Entry> map = REGIONS.get(region);
        Entry entry = map == null || key == null ? null : map.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt > 0 && entry.expireAt <= System.currentTimeMillis()) {
            // The two-argument remove deletes only this expired entry, so a fresh value that a
            // concurrent set has just stored under the same key survives.
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * @param timeoutSeconds 过期秒数，小于等于 0 时不过期
     */
    public static void set(String region, String key, String value, int timeoutSeconds) {
        // The long multiplier keeps large timeouts from overflowing int. For example, 30 seconds
        // set at time T gives a deadline of T + 30000.
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
        // The region map is a ConcurrentHashMap, so a null key throws NullPointerException. A null
        // value is wrapped in an Entry and read back as null, the same as a miss.
        REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, new Entry(value, expireAt));
    }

    public static void remove(String region, String key) {
        Map<String, Entry> map = REGIONS.get(region);
        if (map != null && key != null) {
            map.remove(key);
        }
    }
}
