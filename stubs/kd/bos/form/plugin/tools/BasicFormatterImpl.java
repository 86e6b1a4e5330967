// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin.tools;

public class BasicFormatterImpl {
    public BasicFormatterImpl() {
    }
    public String format(String a0) { return null; }
}
