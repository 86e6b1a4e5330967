// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.operation;

import chatbi.host.Orm;
import java.util.Arrays;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Saves objects through the ORM stand-in (insert or update by id, entries replaced). */
public class SaveServiceHelper {
    public SaveServiceHelper() {
    }
    public static DynamicObject[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }
    /**
     * The option is ignored and the result is always a success here, whereas the platform's save
     * operation runs its validations and can fail.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        Orm.save(objs);
        return OperationResult.success(Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
    }
    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[]{obj});
    }
}
