// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

public class BarSeries {
    public BarSeries() {
    }
    public void setBarWidth(String a0) { }
    public void setPropValue(String a0, Object a1) { }
}
