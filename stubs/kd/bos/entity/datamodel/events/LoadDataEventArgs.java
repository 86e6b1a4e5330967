// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

public class LoadDataEventArgs extends java.util.EventObject {
    public LoadDataEventArgs() {
        super(new Object());
    }
    public LoadDataEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
}
