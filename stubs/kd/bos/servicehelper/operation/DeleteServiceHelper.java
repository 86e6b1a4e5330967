// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.operation;

import chatbi.host.Orm;
import java.util.Arrays;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/** Deletes objects (with their entry rows) through the ORM stand-in. */
public class DeleteServiceHelper {
    public DeleteServiceHelper() {
    }
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters).size();
    }
    /**
     * The option is ignored and the result is always a success here, unlike the platform's delete
     * operation, which can fail.
     */
    public OperationResult deleteOperate(String entity, Object[] pks, OperateOption option) {
        return OperationResult.success(Orm.deleteByIds(entity, Arrays.asList(pks)).toArray());
    }
}
