// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.logging;

public class Log {
    public Log() {
    }
    public void debug(String a0) { }
    public void debug(String a0, Object... a1) { }
    public void error(Object a0) { }
    public void error(String a0, Object... a1) { }
    public void info(String a0) { }
    public void info(String a0, Object... a1) { }
    public void warn(String a0) { }
    public void warn(String a0, Object... a1) { }
}
