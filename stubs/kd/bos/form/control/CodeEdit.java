// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public CodeEdit() {
    }
    public void addCustomHintsListerner(Object a0) { }
    public String getText() { return null; }
    public void setText(String a0) { }
}
