// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.chart;

public class LineSeries {
    public LineSeries() {
    }
    public Object addData(String a0, Long a1, String a2) { return null; }
}
