// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.entity.commonfield;

/** Metadata of a text field: id, key and default value. */
public class TextField {
    private String id;
    private String key;
    private String defValue;

    public TextField() {
    }
    public String getId() { return id; }
    public void setId(String a0) { this.id = a0; }
    public String getKey() { return key; }
    public void setKey(String a0) { this.key = a0; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String a0) { this.defValue = a0; }
}
