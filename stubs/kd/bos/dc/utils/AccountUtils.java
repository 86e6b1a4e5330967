// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.utils;

import chatbi.host.Settings;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {
    public AccountUtils() {
    }
    /**
     * getCorrectAccount(account id, tenant id): the stand-in's one account (settings.json accountId,
     * tenantId, dbInstances); null for any other.
     */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        if (!String.valueOf(accountId).equals(Settings.getString("accountId"))
                || !String.valueOf(tenantId).equals(Settings.getString("tenantId"))) {
            return null;
        }
        List<DBInstance> instances = new ArrayList<>();
        JSONArray list = (JSONArray) Settings.get("dbInstances");
        for (Object item : list == null ? new JSONArray() : list) {
            JSONObject db = (JSONObject) item;
            instances.add(new DBInstance(db.getString("routeKey"), db.getString("dbtype"), db.getString("readOnly")));
        }
        return new Account(accountId, tenantId, instances);
    }
}
