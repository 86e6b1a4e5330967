// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

/** An application (a bos_app row): id, number, name and the id of its cloud. */
public class AppInfo {
    private String id;
    private String number;
    private String name;
    private String cloudId;

    public AppInfo() {
    }
    public AppInfo(String id, String number, String name, String cloudId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudId = cloudId;
    }
    public String getCloudId() { return cloudId; }
    public String getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
}
