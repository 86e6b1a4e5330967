// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

public class Hyperlink extends Control {
    public Hyperlink() {
    }
    public void setUrl(String a0) { }
}
