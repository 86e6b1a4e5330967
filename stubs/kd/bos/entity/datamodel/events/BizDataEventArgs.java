// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    public BizDataEventArgs() {
        super(new Object());
    }
    public BizDataEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
}
