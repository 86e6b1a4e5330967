// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The page cache of one view: a string map. */
public class PageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache() {
    }
    public String get(String key) { return values.get(key); }
    public Map<String, String> getAll() { return new LinkedHashMap<>(values); }

    /** Putting null removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
    public void remove(String key) { values.remove(key); }
}
