// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

public class Padding {
    public Padding() {
    }
    public void setLeft(String a0) { }
    public void setRight(String a0) { }
}
