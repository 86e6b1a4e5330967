// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public DeleteServiceHelper() {
    }
    public static void delete(String a0, QFilter[] a1) { }
    public OperationResult deleteOperate(String a0, Long[] a1, OperateOption a2) { return null; }
}
