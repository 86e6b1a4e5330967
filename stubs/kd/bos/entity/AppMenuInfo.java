// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

/** A menu of an application (a bos_appmenu row): the form it opens and that form's entity. */
public class AppMenuInfo {
    private String id;
    private String name;
    private String formId;
    private String entityNumber;

    public AppMenuInfo() {
    }
    public AppMenuInfo(String id, String name, String formId, String entityNumber) {
        this.id = id;
        this.name = name;
        this.formId = formId;
        this.entityNumber = entityNumber;
    }
    public String getEntityNumber() { return entityNumber; }
    public String getFormId() { return formId; }
    public String getId() { return id; }
    public String getName() { return name; }
}
