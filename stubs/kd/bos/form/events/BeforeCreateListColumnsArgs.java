// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    public BeforeCreateListColumnsArgs() {
        super(new Object());
    }
    public BeforeCreateListColumnsArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public <T extends IListColumn> List<T> getListColumns() { return null; }
    public Object getSource() { return null; }
}
