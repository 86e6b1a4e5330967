// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    public ServiceFactory() {
    }
    public static <T> T getService(Class<T> a0) {
        if (a0 == PermissionService.class) {
            return a0.cast(new PermissionService());
        }
        throw new IllegalArgumentException("no such service: " + a0.getName());
    }
}
