// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

public class AppInfo {
    public AppInfo() {
    }
    public String getCloudId() { return null; }
    public Object getId() { return null; }
}
