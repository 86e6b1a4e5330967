// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

/** Network-control locks on bills, kept by DataMutex for the current user. */
public class MutexHelper {
    public MutexHelper() {
    }
    /** release(entity, operation key, object id). */
    public static void release(String entity, String opKey, String id) {
        DataMutex.create().release(entity, id, RequestContext.get().getUserId());
    }
    /** require(entity, object id, operation key, strict, error info). */
    public static boolean require(String entity, long id, String opKey, boolean strict, Object errorInfo) {
        return DataMutex.create().require(entity, String.valueOf(id), opKey, RequestContext.get().getUserId());
    }
}
