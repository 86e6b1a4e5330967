// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    public ServiceFactory() {
    }
    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return type.cast(new PermissionService());
        }
        // Only PermissionService is known here; the platform's factory serves any registered
        // service.
        throw new IllegalArgumentException("no such service: " + type.getName());
    }
}
