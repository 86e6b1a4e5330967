// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.query;

public class QCP {
    public QCP() {
    }
    public static String equals = "=";
    public static String not_equals = "!=";
}
