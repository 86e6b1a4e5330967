// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class StyleCss {
    public StyleCss() {
    }
    public void setHeight(String a0) { }
    public void setWidth(String a0) { }
}
