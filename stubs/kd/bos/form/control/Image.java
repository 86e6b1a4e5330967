// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

public class Image extends Control {
    public Image() {
    }
    public void setUrl(Object a0) { }
}
