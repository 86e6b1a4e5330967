// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.api.model;

public class DBInstance {
    public DBInstance() {
    }
    public String getDbtype() { return null; }
    public Object getReadOnly() { return null; }
    public String getRouteKey() { return null; }
}
