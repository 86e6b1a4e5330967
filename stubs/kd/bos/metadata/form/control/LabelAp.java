// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** Metadata of a label: its text is the name; colours, font and radius only shape the client. */
public class LabelAp extends ControlAp {
    private String parentId;

    public LabelAp() {
    }
    /**
     * Colour, font size and radius are dropped in this stub; the platform's label metadata stores
     * them.
     */
    public void setBackColor(String backColor) { }
    public void setFontSize(int fontSize) { }
    public void setForeColor(String foreColor) { }
    public void setRadius(String radius) { }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("parentId", parentId);
        return map;
    }
    @Override
    public Object buildRuntimeControl() {
        Label label = (Label) super.buildRuntimeControl();
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }
    @Override
    protected String getType() { return "label"; }
    @Override
    protected Control newControl() { return new Label(); }
}
