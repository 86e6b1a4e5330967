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
    private List<IListColumn> listColumns = new java.util.ArrayList<>();
    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        this(source);
        this.listColumns = listColumns;
    }
    @SuppressWarnings("unchecked")
    public <T extends IListColumn> List<T> getListColumns() { return (List<T>) listColumns; }
}
