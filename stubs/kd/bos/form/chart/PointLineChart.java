// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    public PointLineChart() {
    }
    public void addProperty(String a0, Map<String,Object> a1) { }
    public void clearData() { }
    public LineSeries createSeries(String a0) { return null; }
    public Axis createXAxis(String a0, AxisType a1) { return null; }
    public void createYAxis(String a0, AxisType a1) { }
    public void refresh() { }
    public void setLegendPropValue(String a0, String a1) { }
    public void setShowLegend(boolean a0) { }
}
