// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    public RequestContext() {
    }
    public static RequestContext get() { return null; }
    public String getAccountId() { return null; }
    public String getClientFullContextPath() { return null; }
    public long getCurrUserId() { return 0L; }
    public String getGlobalSessionId() { return null; }
    public Lang getLang() { return null; }
    public String getTenantId() { return null; }
    public String getUserId() { return null; }
}
