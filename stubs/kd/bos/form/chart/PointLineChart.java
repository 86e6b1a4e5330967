// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

import java.util.Map;
import kd.bos.form.control.Control;

/** A line chart; drawing happens on the client, so the stand-in only hands out axes and series. */
public class PointLineChart extends Control {
    public PointLineChart() {
    }
    public void addProperty(String a0, Map<String,Object> a1) { }
    public void clearData() { }
    public LineSeries createSeries(String a0) { return new LineSeries(a0); }
    public Axis createXAxis(String a0, AxisType a1) { return new Axis(a0, a1); }
    public Axis createYAxis(String a0, AxisType a1) { return new Axis(a0, a1); }
    public void refresh() { }
    public void setLegendPropValue(String a0, String a1) { }
    public void setShowLegend(boolean a0) { }
}
