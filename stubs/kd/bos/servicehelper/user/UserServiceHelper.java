// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    public UserServiceHelper() {
    }
    public static DynamicObject getCurrentUser(String a0) { return null; }
    public static Object getCurrentUserId() { return null; }
}
