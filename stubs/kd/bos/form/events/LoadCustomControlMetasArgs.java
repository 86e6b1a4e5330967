// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends java.util.EventObject {
    private List<Map<String,Object>> items;

    public LoadCustomControlMetasArgs() {
        super(new Object());
    }
    public LoadCustomControlMetasArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public LoadCustomControlMetasArgs(Object source, List<Map<String,Object>> items) {
        this(source);
        this.items = items;
    }
    public List<Map<String,Object>> getItems() { return items; }
}
