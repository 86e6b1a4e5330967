// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Metadata of a control built at run time: id, key and name; the style only shapes the client. */
public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;

    public ControlAp() {
    }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }

    /** The control as the client receives it: type, id, key and name. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        map.put("id", id);
        map.put("key", key);
        if (name != null) {
            map.put("name", name.toString());
        }
        return map;
    }
    /** The run-time control of this metadata. */
    public Object buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        return control;
    }
    protected String getType() { return "control"; }
    protected Control newControl() { return new Control(); }
}
