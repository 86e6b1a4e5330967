// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The applications the current user may use, grouped by cloud, from the bos_cloud and bos_app rows. */
public class PortalUsableFuncUtil {
    public PortalUsableFuncUtil() {
    }
    public PortalUsableFuncUtil(Log log, IFormView view) {
    }
    /**
     * One array per cloud: the cloud ({iscloud: true, id, number, name: {lang: text}}) followed by its
     * apps ({cloudid, id, number, name}) that have at least one menu the user may open.
     */
    public JSONArray getUserHasPerApp() {
        long userId = RequestContext.get().getCurrUserId();
        String lang = RequestContext.get().getLang().name();
        Map<Object, JSONArray> groups = new LinkedHashMap<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_cloud", "id,number,name", new QFilter[0])) {
            JSONObject item = item(cloud, lang);
            item.put("iscloud", Boolean.TRUE);
            JSONArray group = new JSONArray();
            group.add(item);
            groups.put(String.valueOf(cloud.get("id")), group);
        }
        for (DynamicObject app : QueryServiceHelper.query("bos_app", "id,number,name,cloud", new QFilter[0])) {
            JSONArray group = groups.get(String.valueOf(app.get("cloud")));
            String appId = String.valueOf(app.get("id"));
            List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
            if (group == null || menus.size() <= PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId).size()) {
                continue;
            }
            JSONObject item = item(app, lang);
            item.put("iscloud", Boolean.FALSE);
            item.put("cloudid", String.valueOf(app.get("cloud")));
            group.add(item);
        }
        return new JSONArray(new java.util.ArrayList<>(groups.values()));
    }

    private static JSONObject item(DynamicObject row, String lang) {
        JSONObject item = new JSONObject();
        item.put("id", String.valueOf(row.get("id")));
        item.put("number", row.getString("number"));
        JSONObject name = new JSONObject();
        name.put(lang, row.getString("name"));
        name.put("zh_CN", row.getString("name"));
        item.put("name", name);
        return item;
    }
}
