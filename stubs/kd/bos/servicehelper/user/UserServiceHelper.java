// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The current user: the bos_user row of the request context's user. */
public class UserServiceHelper {
    public UserServiceHelper() {
    }
    /** The current user's bos_user row with the given fields (comma separated), or null when there is none. */
    public static DynamicObject getCurrentUser(String fields) {
        return BusinessDataServiceHelper.loadSingle("bos_user", "id," + fields,
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
    }
    public static long getCurrentUserId() { return RequestContext.get().getCurrUserId(); }
}
