// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private Object dataEntity;

    public BizDataEventArgs() {
        super(new Object());
    }
    public BizDataEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public BizDataEventArgs(Object source, Object dataEntity) {
        this(source);
        this.dataEntity = dataEntity;
    }
    public Object getDataEntity() { return dataEntity; }
    public void setDataEntity(Object dataEntity) { this.dataEntity = dataEntity; }
}
