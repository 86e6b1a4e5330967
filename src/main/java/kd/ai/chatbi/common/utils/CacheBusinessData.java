/*
 * Keeps named counters in this JVM's memory, each created at zero on first use and raised
 * atomically.
 */
package kd.ai.chatbi.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters kept in the cache, e.g. for number sequences.
 */
public class CacheBusinessData {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * Adds one to the counter of the key in the region and returns the new value (1 the first time).
     */
    public static long inc(String region, String key) {
        // The map key is region + "/" + key, so region "a/b" with key "c" and region "a" with key
        // "b/c" share one counter. A counter restarts at 1 after a restart, and each server counts
        // on its own.
        return COUNTERS.computeIfAbsent(region + "/" + key, k -> new AtomicLong()).incrementAndGet();
    }
}
