// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.context;

import chatbi.host.Settings;
import java.util.UUID;
import kd.bos.lang.Lang;

/** The one request context of the stand-in: user, tenant and account come from settings.json. */
public class RequestContext {
    private static final String SESSION_ID = UUID.randomUUID().toString();

    public RequestContext() {
    }
    /**
     * In this stub each call builds a new object that reads the same settings, so every caller
     * sees one user and one session id for the whole process. The host's RequestContext.get()
     * returns the context bound to the current request's thread.
     */
    public static RequestContext get() { return new RequestContext(); }
    public String getAccountId() { return Settings.getString("accountId"); }
    public String getClientFullContextPath() { return Settings.getString("clientFullContextPath"); }
    public long getCurrUserId() { return Long.parseLong(getUserId()); }
    public String getGlobalSessionId() { return SESSION_ID; }
    public Lang getLang() {
        String lang = Settings.getString("lang");
        return lang == null ? Lang.zh_CN : Lang.valueOf(lang);
    }
    public String getTenantId() { return Settings.getString("tenantId"); }
    public String getUserId() { return Settings.getString("userId"); }
}
