// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

/** An item of a list box: id and text. */
public class ListboxItem {
    private String id;
    private String content;

    public ListboxItem() {
    }
    public ListboxItem(String id, String content) {
        this.id = id;
        this.content = content;
    }
    public String getId() { return id; }
    public String getContent() { return content; }
}
