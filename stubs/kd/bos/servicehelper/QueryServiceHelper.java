// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public QueryServiceHelper() {
    }
    public static boolean exists(String a0, QFilter[] a1) { return false; }
    public static DynamicObjectCollection query(String a0, String a1, QFilter[] a2) { return null; }
    public static DynamicObjectCollection query(String a0, String a1, QFilter[] a2, String a3, int a4) { return null; }
    public static DataSet queryDataSet(String a0, String a1, String a2, QFilter[] a3, Object a4) { return null; }
    public static DynamicObject queryOne(String a0, String a1, QFilter[] a2) { return null; }
}
