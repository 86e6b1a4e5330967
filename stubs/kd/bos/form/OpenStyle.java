// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

/** How a form is shown (kept, not acted on). */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public OpenStyle() {
    }
    /**
     * The floating direction, inline style and placeholder setters keep nothing in this stub,
     * while the host keeps them for showing the form.
     */
    public void setFloatingDirection(FloatingDirection direction) { }
    public void setInlineStyleCss(StyleCss css) { }
    public void setPlaceholder(boolean placeholder) { }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public ShowType getShowType() { return showType; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public String getTargetKey() { return targetKey; }
}
