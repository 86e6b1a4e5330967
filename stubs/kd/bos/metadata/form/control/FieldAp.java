// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Metadata of a field editor: the field it edits; sizes and title only shape the client. */
public class FieldAp extends ControlAp {
    private TextField field;

    public FieldAp() {
    }
    public TextField getField() { return field; }
    public void setField(TextField field) { this.field = field; }
    /**
     * These setters ignore their argument in this stub, whereas the platform's field metadata
     * stores each value.
     */
    public void setFieldStyle(int fieldStyle) { }
    public void setFireUpdEvt(boolean fireUpdEvt) { }
    public void setHeight(LocaleString height) { }
    public void setShowTitle(boolean showTitle) { }
    public void setWidth(LocaleString width) { }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.getKey());
            map.put("defValue", field.getDefValue());
        }
        return map;
    }
    @Override
    protected String getType() { return "field"; }
    @Override
    protected Control newControl() { return new TextEdit(); }
}
