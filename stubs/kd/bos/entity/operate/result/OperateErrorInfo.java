// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    public OperateErrorInfo() {
    }
    public String getMessage() { return null; }
}
