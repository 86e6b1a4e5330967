// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.data;

import chatbi.host.Orm;
import kd.bos.entity.MainEntityType;

public class BusinessDataReader {
    public BusinessDataReader() {
    }
    public static Object loadSingle(Object pk, MainEntityType type) {
        return Orm.loadById(type.getAlias() != null ? type : Orm.type(type.getName()), pk);
    }
}
