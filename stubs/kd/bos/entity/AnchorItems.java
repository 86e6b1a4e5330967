// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.ArrayList;

public class AnchorItems {
    public AnchorItems() {
    }
    public AnchorItems(String a0, String a1, ArrayList<Object> a2) {
    }
}
