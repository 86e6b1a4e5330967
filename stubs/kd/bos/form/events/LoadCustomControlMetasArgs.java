// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends java.util.EventObject {
    public LoadCustomControlMetasArgs() {
        super(new Object());
    }
    public LoadCustomControlMetasArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<Map<String,Object>> getItems() { return null; }
    public Object getSource() { return null; }
}
