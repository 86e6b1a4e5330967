// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    public EntryFilterItemInfo() {
    }
    public EntryFilterItemInfo(String a0, String a1, String a2) {
    }
}
