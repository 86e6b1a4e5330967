// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

public class Control {
    public Control() {
    }
    public String getCustomeStyles() { return null; }
    public String getKey() { return null; }
}
