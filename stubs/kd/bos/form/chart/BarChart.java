// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.control.Control;

public class BarChart extends Control {
    public BarChart() {
    }
    public void addProperty(String a0, Map<String,Object> a1) { }
    public BarSeries createSeries(String a0) { return null; }
    public Axis createXAxis(String a0, AxisType a1) { return null; }
    public Axis createYAxis(String a0, AxisType a1) { return null; }
    public void refresh() { }
    public void setLegendVertical(boolean a0) { }
    public void setShowLegend(boolean a0) { }
}
