// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

public class Border {
    public Border() {
    }
    public void setBottom(String a0) { }
    public void setLeft(String a0) { }
    public void setRight(String a0) { }
    public void setTop(String a0) { }
}
