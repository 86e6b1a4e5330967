// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.portal.util;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;

public class PortalUsableFuncUtil {
    public PortalUsableFuncUtil() {
    }
    public PortalUsableFuncUtil(Log a0, IFormView a1) {
    }
    public com.alibaba.fastjson.JSONArray getUserHasPerApp() { return null; }
}
