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
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
}
