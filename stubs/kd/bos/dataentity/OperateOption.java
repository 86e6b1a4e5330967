// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

public class OperateOption {
    public OperateOption() {
    }
    public static OperateOption create() { return null; }
    public void setVariableValue(String a0, String a1) { }
    public boolean tryGetVariableValue(String a0, RefObject<String> a1) { return false; }
}
