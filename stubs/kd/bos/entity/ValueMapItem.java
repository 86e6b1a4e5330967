// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    public ValueMapItem() {
    }
    public ValueMapItem(String a0, String a1, LocaleString a2) {
    }
    public LocaleString getName() { return null; }
    public String getValue() { return null; }
}
