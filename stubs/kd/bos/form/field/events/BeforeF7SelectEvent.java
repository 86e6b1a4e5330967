// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Before the F7 list of a base data field opens; the list's show parameter may be changed. */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private IDataEntityProperty property;
    private int row;
    private ListShowParameter formShowParameter = new ListShowParameter();
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent() {
        super(new Object());
    }
    public BeforeF7SelectEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter formShowParameter) {
        this(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }
    public Object getFormShowParameter() { return formShowParameter; }
    public IDataEntityProperty getProperty() { return property; }
    public int getRow() { return row; }
    public String getSourceMethod() { return "click"; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public void setCustomQFilters(List<QFilter> filters) { customQFilters = filters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
