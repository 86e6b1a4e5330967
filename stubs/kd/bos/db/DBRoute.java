// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

public class DBRoute {
    public DBRoute() {
    }
    public String getRouteKey() { return null; }
    public static DBRoute of(String a0) { return null; }
}
