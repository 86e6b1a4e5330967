/*
 * Builds small mutable HashMaps from one to three key-value pairs. Each larger overload builds on
 * the smaller one and adds its last pair.
 */
package kd.ai.chatbi.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Small modifiable maps; keys and values may be null.
 */
public class MapUtils {

    public static <K, V> Map<K, V> of(K k1, V v1) {
        Map<K, V> map = new HashMap<>(2);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = of(k1, v1);
        // A later pair with the same key replaces the earlier one, so of("a", 1, "a", 2) gives
        // {a=2}.
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = of(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }
}
