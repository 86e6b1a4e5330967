// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

public class Style {
    public Style() {
    }
    public Object getStyle() { return null; }
    public void setBorder(Border a0) { }
    public void setMargin(Margin a0) { }
    public void setPadding(Padding a0) { }
}
