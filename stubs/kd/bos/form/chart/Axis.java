// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.List;

public class Axis {
    public Axis() {
    }
    public void setCategorys(List<String> a0) { }
    public void setPropValue(String a0, Object a1) { }
}
