// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

/** Network-control locks on bills, kept by DataMutex for the current user. */
public class MutexHelper {
    public MutexHelper() {
    }
    /** release(entity, operation key, object id). */
    public static void release(String a0, String a1, String a2) {
        DataMutex.create().release(a0, a2, RequestContext.get().getUserId());
    }
    /** require(entity, object id, operation key, strict, error info). */
    public static boolean require(String a0, long a1, String a2, boolean a3, Object a4) {
        return DataMutex.create().require(a0, String.valueOf(a1), a2, RequestContext.get().getUserId());
    }
}
