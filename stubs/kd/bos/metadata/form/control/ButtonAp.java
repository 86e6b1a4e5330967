// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** Metadata of a button: the operation it runs. */
public class ButtonAp extends ControlAp {
    private String operationKey;

    public ButtonAp() {
    }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getCustomeStyles() { return null; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("operationKey", operationKey);
        map.put("cstyles", getCustomeStyles());
        return map;
    }
    @Override
    public Object buildRuntimeControl() {
        Button button = (Button) super.buildRuntimeControl();
        button.setOperationKey(operationKey);
        return button;
    }
    @Override
    protected String getType() { return "button"; }
    @Override
    protected Control newControl() { return new Button(); }
}
