// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The four sides of a control's margin (CSS values); only shapes the client. */
public class Margin {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public Margin() {
    }
    public void setTop(String top) { sides.put("t", top); }
    public void setRight(String right) { sides.put("r", right); }
    public void setBottom(String bottom) { sides.put("b", bottom); }
    public void setLeft(String left) { sides.put("l", left); }
    /** The sides set, keyed t, r, b, l. */
    public Map<String, String> getSides() { return sides; }
}
