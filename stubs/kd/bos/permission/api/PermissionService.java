// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public class PermissionService {
    public PermissionService() {
    }
    public QFilter getViewPermFilter(long a0, String a1, String a2) { return null; }
}
