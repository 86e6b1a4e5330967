// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** A control's style: border, margin and padding; only shapes the client. */
public class Style {
    private Border border;
    private Margin margin;
    private Padding padding;

    public Style() {
    }
    /** The style as the client receives it: {b: border sides, m: margin sides, p: padding sides}. */
    public Map<String, Object> getStyle() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (border != null) {
            style.put("b", border.getSides());
        }
        if (margin != null) {
            style.put("m", margin.getSides());
        }
        if (padding != null) {
            style.put("p", padding.getSides());
        }
        return style;
    }
    public void setBorder(Border border) { this.border = border; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public void setPadding(Padding padding) { this.padding = padding; }
}
