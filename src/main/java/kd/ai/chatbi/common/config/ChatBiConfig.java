/*
 * Reads settings by code from the chatbi_config entity and keeps each result in a static map
 * shared across threads, absence included, so a code is queried once until refreshConfigValueCache
 * drops it. Both getters go through the same cache.
 */
package kd.ai.chatbi.common.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The app's settings: one row of t_cbi_config (entity chatbi_config) per code, the setting in its value.
 */
public class ChatBiConfig {

    private static final String ENTITY = "chatbi_config";

    /**
     * The stored value of each code read so far (empty when no row has the code), until refreshed.
     */
    private static final Map<String, Optional<String>> CACHE = new ConcurrentHashMap<>();

    /**
     * The value of the code, null when no row sets it.
     */
    public static String getConfigValue(String code) {
        return getConfigValue(code, null);
    }

    /**
     * The value of the code; the default when no row has the code or its value is blank.
     */
    public static String getConfigValue(String code, String defaultValue) {
        // computeIfAbsent runs load at most once per code while the entry is absent; a later table
        // change stays unseen until the code is refreshed.
        String value = CACHE.computeIfAbsent(code, ChatBiConfig::load).orElse(null);
        // A blank value such as "  " also falls back to the default, while the blank itself stays
        // cached.
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * Drops the cached value of the code, so that the next read sees the table again.
     */
    public static void refreshConfigValueCache(String code) {
        // Clears only this JVM's static cache.
        CACHE.remove(code);
    }

    private static Optional<String> load(String code) {
        // queryOne returns a single row, or null when none matches the code.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{new QFilter("code", QCP.equals, code)});
        return Optional.ofNullable(row == null ? null : row.getString("value"));
    }
}
