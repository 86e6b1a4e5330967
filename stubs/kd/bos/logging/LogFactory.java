// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.logging;

public class LogFactory {
    public LogFactory() {
    }
    public static Log getLog(Class a0) { return new Log(a0 == null ? "" : a0.getSimpleName()); }
}
