// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.permission;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public PermissionServiceHelper() {
    }
    public static boolean checkPermission(long a0, String a1, String a2, String a3) { return false; }
    public static List<String> getAllNoPermMenuIdsByAppId(Long a0, String a1) { return null; }
    public static QFilter getDataRule(long a0, String a1, String a2, String a3) { return null; }
    public static boolean isAdminUser(long a0) { return false; }
}
