// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import chatbi.host.MemDataSet;
import chatbi.host.Orm;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Flat query rows keyed by the select aliases ("a.b" paths keep their dots, "x as y" gives y). */
public class QueryServiceHelper {
    public QueryServiceHelper() {
    }
    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.load(entity, filters, null).isEmpty();
    }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Orm.query(entity, fields, filters, null, -1);
    }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, fields, filters, orderBy, -1);
    }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entity, fields, filters, orderBy, top);
    }
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, Object orderBy) {
        return new MemDataSet(Orm.query(entity, fields, filters, (String) orderBy, -1));
    }
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
