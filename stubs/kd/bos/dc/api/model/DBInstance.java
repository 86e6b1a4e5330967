// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.api.model;

/** A database instance of an account: route key, database type code and read-only flag ("1" read-only). */
public class DBInstance {
    private String routeKey;
    private String dbtype;
    private String readOnly;

    public DBInstance() {
    }
    public DBInstance(String routeKey, String dbtype, String readOnly) {
        this.routeKey = routeKey;
        this.dbtype = dbtype;
        this.readOnly = readOnly;
    }
    public String getDbtype() { return dbtype; }
    public String getReadOnly() { return readOnly; }
    public String getRouteKey() { return routeKey; }
}
