/*
 * Reads JVM system properties, letting a tenant-specific property override the plain one, with the
 * tenant taken from the current request context.
 */
package kd.ai.chatbi.utils;

import kd.bos.context.RequestContext;

/**
 * 读取租户级系统参数：先读 "租户id.参数名"，再读参数名本身
 */
public class SystemPropertyUtils {

    public static String getPropertyByTenant(String key) {
        return getPropertyByTenant(key, null);
    }

    public static String getPropertyByTenant(String key, String defaultValue) {
        String tenantId = RequestContext.get().getTenantId();
        // For tenant t1 and key k, the property t1.k wins if it is set, then k, then the default.
        // A null tenant id skips straight to k.
        String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? defaultValue : value;
    }
}
