// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    public HyperLinkClickEvent() {
        super(new Object());
    }
    public HyperLinkClickEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getFieldName() { return null; }
    public int getRowIndex() { return 0; }
    public Object getSource() { return null; }
}
