// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: stored value and shown name. */
public class ValueMapItem {
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }
    public String getImageKey() { return imageKey; }
    public LocaleString getName() { return name; }
    public String getValue() { return value; }
}
