// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private String operateKey;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs() {
        super(new Object());
    }
    public AfterDoOperationEventArgs(Object source) {
        super(source == null ? new Object() : source);
    }
    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        this(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }
    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
}
