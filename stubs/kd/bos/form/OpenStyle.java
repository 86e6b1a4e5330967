// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class OpenStyle {
    public OpenStyle() {
    }
    public void setFloatingDirection(FloatingDirection a0) { }
    public void setInlineStyleCss(StyleCss a0) { }
    public void setPlaceholder(boolean a0) { }
    public void setShowType(ShowType a0) { }
    public void setTargetKey(String a0) { }
}
