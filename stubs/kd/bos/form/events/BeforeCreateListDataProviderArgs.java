// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private Object listDataProvider;

    public BeforeCreateListDataProviderArgs() {
        super(new Object());
    }
    public BeforeCreateListDataProviderArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeCreateListDataProviderArgs(Object source, Object listDataProvider) {
        this(source);
        this.listDataProvider = listDataProvider;
    }
    public Object getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(Object listDataProvider) { this.listDataProvider = listDataProvider; }
}
