// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The four sides of a control's padding (CSS values); only shapes the client. */
public class Padding {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public Padding() {
    }
    public void setTop(String a0) { sides.put("t", a0); }
    public void setRight(String a0) { sides.put("r", a0); }
    public void setBottom(String a0) { sides.put("b", a0); }
    public void setLeft(String a0) { sides.put("l", a0); }
    /** The sides set, keyed t, r, b, l. */
    public Map<String, String> getSides() { return sides; }
}
