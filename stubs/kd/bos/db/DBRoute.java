// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

/** A database route key ("aidb", a customer data source's key ...). */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
    public String getRouteKey() { return routeKey; }
    public static DBRoute of(String routeKey) { return new DBRoute(routeKey); }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && java.util.Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }
    @Override
    public int hashCode() { return java.util.Objects.hashCode(routeKey); }
    @Override
    public String toString() { return routeKey; }
}
