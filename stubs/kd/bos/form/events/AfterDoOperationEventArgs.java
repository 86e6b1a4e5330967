// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    public AfterDoOperationEventArgs() {
        super(new Object());
    }
    public AfterDoOperationEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public String getOperateKey() { return null; }
    public OperationResult getOperationResult() { return null; }
}
