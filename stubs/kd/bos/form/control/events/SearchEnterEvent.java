// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;

public class SearchEnterEvent extends java.util.EventObject {
    public SearchEnterEvent() {
        super(new Object());
    }
    public SearchEnterEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<String> getFieldNames() { return null; }
    public String getText() { return null; }
}
