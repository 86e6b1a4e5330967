/*
 * Maps a simple service name to a fully qualified class name. On the first request for a name it
 * creates that class by reflection through its no-argument constructor, and every later caller
 * gets the same cached instance. SERVICES is filled once in the static block and only read after
 * that. INSTANCES is the shared cache, and every access to it locks on the map itself.
 */
package kd.ai.chatbi.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 按简单类名取服务单例。实例在首次取用时创建，因此在其他类的静态初始化中调用也能拿到已构造好的实例。
 */
public class ServiceFactory {

    /**
     * The keys are the simple names that callers pass; a name missing from this map makes
     * getService throw IllegalArgumentException.
     */
    private static final Map<String, String> SERVICES = new HashMap<>(16);
    private static final Map<String, Object> INSTANCES = new HashMap<>(16);

    static {
        SERVICES.put("RecallProxyService", "kd.ai.chatbi.service.RecallProxyService");
        SERVICES.put("SearchService", "kd.ai.chatbi.service.SearchService");
        SERVICES.put("ORMService", "kd.ai.chatbi.service.ORMService");
        SERVICES.put("ScriptService", "kd.ai.chatbi.service.ScriptService");
        SERVICES.put("TopicService", "kd.ai.chatbi.service.TopicService");
        SERVICES.put("AgentInfoService", "kd.ai.chatbi.service.agent.AgentInfoService");
        SERVICES.put("XhAccessTokenHelper", "kd.ai.chatbi.auth.impl.XhAccessTokenHelper");
    }

    public static Object getService(String serviceName) {
        synchronized (INSTANCES) {
            Object instance = INSTANCES.get(serviceName);
            if (instance != null) {
                return instance;
            }
        }
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("unknown service: " + serviceName);
        }
        Object created;
        try {
            // Construction runs outside the lock, so a slow constructor does not hold up lookups
            // of other services. A missing class or a failing constructor surfaces as
            // IllegalStateException with the cause attached, and nothing is cached for that name.
            created = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceName, e);
        }
        synchronized (INSTANCES) {
            // 并发创建时保留先放入的实例
            return INSTANCES.computeIfAbsent(serviceName, k -> created);
        }
    }
}
