// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    public ServiceFactory() {
    }
    public static PermissionService getService(Class<PermissionService> a0) { return null; }
}
