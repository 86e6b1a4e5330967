// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public SaveServiceHelper() {
    }
    public static DynamicObject[] save(DynamicObject[] a0) { return null; }
    public static OperationResult saveOperate(String a0, DynamicObject[] a1, OperateOption a2) { return null; }
    public static void update(DynamicObject a0) { }
}
