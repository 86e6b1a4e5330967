// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.ArrayList;

/** An item of an anchor control: the key it jumps to, its title and sub items. */
public class AnchorItems {
    private String key;
    private String title;
    private ArrayList<Object> children;

    public AnchorItems() {
    }
    public AnchorItems(String key, String title, ArrayList<Object> children) {
        this.key = key;
        this.title = title;
        this.children = children;
    }
    public String getKey() { return key; }
    public String getTitle() { return title; }
    public ArrayList<Object> getChildren() { return children; }
}
