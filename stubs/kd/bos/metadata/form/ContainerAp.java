// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/** Metadata of a container: its child control metadata in order. */
public class ContainerAp extends ControlAp {
    private final List<Object> items = new ArrayList<>();

    public ContainerAp() {
    }
    public List<Object> getItems() { return items; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (Object item : items) {
            children.add(((ControlAp) item).createControl());
        }
        map.put("items", children);
        return map;
    }
    /** A container holding the run-time controls of the children. */
    @Override
    public Object buildRuntimeControl() {
        Container container = (Container) super.buildRuntimeControl();
        for (Object item : items) {
            container.getItems().add((Control) ((ControlAp) item).buildRuntimeControl());
        }
        return container;
    }
    @Override
    protected String getType() { return "container"; }
    @Override
    protected Control newControl() { return new Container(); }
}
