// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends java.util.EventObject {
    public BeforeF7SelectEvent() {
        super(new Object());
    }
    public BeforeF7SelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public Object getFormShowParameter() { return null; }
    public IDataEntityProperty getProperty() { return null; }
    public int getRow() { return 0; }
    public String getSourceMethod() { return null; }
    public void setCancel(boolean a0) { }
    public void setCustomQFilters(List<QFilter> a0) { }
}
