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
    public AnchorItems(String a0, String a1, ArrayList<Object> a2) {
        this.key = a0;
        this.title = a1;
        this.children = a2;
    }
    public String getKey() { return key; }
    public String getTitle() { return title; }
    public ArrayList<Object> getChildren() { return children; }
}
