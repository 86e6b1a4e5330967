// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.logging;

public class LogFactory {
    public LogFactory() {
    }
    public static Log getLog(Class type) { return new Log(type == null ? "" : type.getSimpleName()); }
}
