// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.logging;

/** Log of one class: debug and info are dropped, warn and error go to standard error. */
public class Log {
    private final String name;

    public Log() {
        this("");
    }
    public Log(String name) {
        this.name = name;
    }
    /**
     * Debug and info calls do nothing in this stub, whereas the platform's log records them at its
     * configured level; here only warn and error produce output.
     */
    public void debug(String message) { }
    public void debug(String format, Object... args) { }
    public void error(Object message) {
        print("ERROR", String.valueOf(message), message instanceof Throwable ? new Object[]{message} : new Object[0]);
    }
    public void error(String format, Object... args) { print("ERROR", format, args); }
    public void info(String message) { }
    public void info(String format, Object... args) { }
    public void warn(String message) { print("WARN", message, new Object[0]); }
    public void warn(String format, Object... args) { print("WARN", format, args); }

    /** Fills the {} placeholders in order; a Throwable left over is printed after the message, with where it was thrown. */
    private void print(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int next = 0;
        int from = 0;
        String text = String.valueOf(format);
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && next < args.length) {
            sb.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        for (; next < args.length; next++) {
            if (args[next] instanceof Throwable) {
                Throwable t = (Throwable) args[next];
                sb.append(" : ").append(t);
                if (t.getStackTrace().length > 0) {
                    sb.append(" at ").append(t.getStackTrace()[0]);
                }
            }
        }
        System.err.println(sb);
    }
}
