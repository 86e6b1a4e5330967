// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;

/** A container: the controls added to it at run time (labels from label metadata, else plain controls). */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }
    public void addClickListener(ClickListener listener) { addListener(ClickListener.class, listener); }
    /** Adds controls from their metadata maps (type, key, name), as the metadata builders create them. */
    public void addControls(List<Map<String,Object>> metas) {
        for (Map<String, Object> meta : metas) {
            Control control;
            if ("label".equals(meta.get("type"))) {
                Label label = new Label();
                label.setText(meta.get("name") == null ? null : meta.get("name").toString());
                control = label;
            } else {
                control = new Control();
            }
            control.setKey((String) meta.get("key"));
            control.setView(getView());
            items.add(control);
        }
    }
    public void deleteControls(String... controlKeys) {
        List<String> keys = Arrays.asList(controlKeys);
        items.removeIf(control -> keys.contains(control.getKey()));
    }
    public List<Control> getItems() { return items; }

    @Override
    public String toString() {
        List<String> shown = new ArrayList<>();
        for (Control c : items) {
            shown.add(c instanceof Label ? c.getKey() + "=" + ((Label) c).getText() : c.getKey());
        }
        return shown.isEmpty() ? "" : "items " + shown;
    }
}
