// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.permission;

import chatbi.host.Settings;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Function and data permissions from settings.json: "adminUsers" (user ids), "permissions"
 * (user id -> granted "entity/permItemId"), "noPermMenus" (user id -> menu ids the user may not
 * open) and "dataRules" (objects with entity, optional user and permItem, and filter
 * [field, compare, value]).
 */
public class PermissionServiceHelper {
    public PermissionServiceHelper() {
    }

    /** checkPermission(user id, app id, entity, permission item id). */
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return userList("permissions", userId).contains(entity + "/" + permItemId);
    }

    /** The ids of the app's menus that the user may not open. */
    public static List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        List<String> denied = userList("noPermMenus", userId);
        List<String> ids = new ArrayList<>();
        for (AppMenuInfo menu : AppMetadataCache.getAppMenusInfoByAppId(appId)) {
            if (denied.contains(String.valueOf(menu.getId()))) {
                ids.add(String.valueOf(menu.getId()));
            }
        }
        return ids;
    }

    /** getDataRule(user id, app id, entity, permission item id): the rules' filters AND-ed, or null without a rule. */
    public static QFilter getDataRule(long userId, String appId, String entity, String permItemId) {
        return dataRule(userId, entity, permItemId);
    }

    public static boolean isAdminUser(long userId) {
        JSONArray admins = (JSONArray) Settings.get("adminUsers");
        return admins != null && admins.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(userId)));
    }

    /** The data rules of the user on the entity for the permission item (a rule without item applies to all). */
    public static QFilter dataRule(long userId, String entity, String permItem) {
        JSONArray rules = (JSONArray) Settings.get("dataRules");
        QFilter filter = null;
        for (Object item : rules == null ? new JSONArray() : rules) {
            JSONObject rule = (JSONObject) item;
            if (!entity.equals(rule.getString("entity"))
                    || (rule.get("user") != null && !rule.getString("user").equals(String.valueOf(userId)))
                    || (rule.get("permItem") != null && !rule.getString("permItem").equals(permItem))) {
                continue;
            }
            JSONArray f = rule.getJSONArray("filter");
            QFilter one = new QFilter(f.getString(0), f.getString(1), f.get(2));
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    private static List<String> userList(String key, long userId) {
        Map<?, ?> byUser = (Map<?, ?>) Settings.get(key);
        List<String> list = new ArrayList<>();
        Object values = byUser == null ? null : byUser.get(String.valueOf(userId));
        if (values instanceof List) {
            for (Object v : (List<?>) values) {
                list.add(String.valueOf(v));
            }
        }
        return list;
    }
}
