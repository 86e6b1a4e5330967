// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    public BeforeCreateListDataProviderArgs() {
        super(new Object());
    }
    public BeforeCreateListDataProviderArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public void setListDataProvider(Object a0) { }
}
