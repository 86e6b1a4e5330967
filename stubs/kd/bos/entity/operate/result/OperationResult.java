// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Result of an operation: success flag, the primary keys done, bill numbers and errors. */
public class OperationResult {
    private boolean success = true;
    private Object message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public OperationResult() {
    }

    public static OperationResult success(Object... pkIds) {
        OperationResult r = new OperationResult();
        r.successPkIds.addAll(Arrays.asList(pkIds));
        return r;
    }

    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public Map<Object, String> getBillNos() { return billNos; }
    public Object getMessage() { return message; }
    public void setMessage(Object message) { this.message = message; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    /** Records an error; the operation is then not successful. */
    public void addErrorInfo(OperateErrorInfo error) {
        allErrorInfo.add(error);
        success = false;
    }
}
