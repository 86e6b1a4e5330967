// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;

public class SearchEnterEvent extends java.util.EventObject {
    private String text;
    private List<String> fieldNames;

    public SearchEnterEvent() {
        super(new Object());
    }
    public SearchEnterEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public SearchEnterEvent(Object source, String text, List<String> fieldNames) {
        this(source);
        this.text = text;
        this.fieldNames = fieldNames;
    }
    public String getText() { return text; }
    public List<String> getFieldNames() { return fieldNames; }
}
