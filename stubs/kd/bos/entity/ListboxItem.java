// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

/** An item of a list box: id and text. */
public class ListboxItem {
    private String id;
    private String content;

    public ListboxItem() {
    }
    public ListboxItem(String a0, String a1) {
        this.id = a0;
        this.content = a1;
    }
    public String getId() { return id; }
    public String getContent() { return content; }
}
