// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.operate.result;

import java.util.List;
import java.util.Map;

public class OperationResult {
    public OperationResult() {
    }
    public List<OperateErrorInfo> getAllErrorInfo() { return null; }
    public Map<Object,String> getBillNos() { return null; }
    public Object getMessage() { return null; }
    public List<Object> getSuccessPkIds() { return null; }
    public boolean isSuccess() { return false; }
}
