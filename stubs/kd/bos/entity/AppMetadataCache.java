// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Applications and their menus, read from the bos_app and bos_appmenu rows. */
public class AppMetadataCache {
    public AppMetadataCache() {
    }
    /** The application with this number (or id), or null. */
    public static AppInfo getAppInfo(String numberOrId) {
        DynamicObject app = findApp(numberOrId);
        return app == null ? null : new AppInfo(String.valueOf(app.get("id")), app.getString("number"),
                app.getString("name"), app.get("cloud") == null ? null : String.valueOf(app.get("cloud")));
    }
    /** The menus of the application with this number (or id), in menu order; empty when there is none. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        DynamicObject app = findApp(appId);
        if (app != null) {
            List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bos_appmenu", "id,name,formid,entitynumber,seq",
                    new QFilter[]{new QFilter("app", "=", app.get("id"))}));
            rows.sort(java.util.Comparator.comparingInt(row -> row.getInt("seq")));
            for (DynamicObject menu : rows) {
                menus.add(new AppMenuInfo(String.valueOf(menu.get("id")), menu.getString("name"), menu.getString("formid"),
                        menu.getString("entitynumber")));
            }
        }
        return menus;
    }
    public static String getAppNumberById(String appId) {
        DynamicObject app = findApp(appId);
        return app == null ? null : app.getString("number");
    }

    private static DynamicObject findApp(String numberOrId) {
        if (numberOrId == null) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "id,number,name,cloud",
                new QFilter[]{new QFilter("number", "=", numberOrId)});
        if (app == null) {
            // an application's id is text
            app = QueryServiceHelper.queryOne("bos_app", "id,number,name,cloud",
                    new QFilter[]{new QFilter("id", "=", numberOrId)});
        }
        return app;
    }
}
