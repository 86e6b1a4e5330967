// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

public class ListboxItem {
    public ListboxItem() {
    }
    public ListboxItem(String a0, String a1) {
    }
}
