// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

public class AppMenuInfo {
    public AppMenuInfo() {
    }
    public String getEntityNumber() { return null; }
    public Object getFormId() { return null; }
    public Object getId() { return null; }
}
