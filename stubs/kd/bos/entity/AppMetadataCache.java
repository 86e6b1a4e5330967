// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.List;

public class AppMetadataCache {
    public AppMetadataCache() {
    }
    public static AppInfo getAppInfo(String a0) { return null; }
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String a0) { return null; }
    public static String getAppNumberById(String a0) { return null; }
}
