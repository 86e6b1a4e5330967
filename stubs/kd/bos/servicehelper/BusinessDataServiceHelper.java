// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public BusinessDataServiceHelper() {
    }
    public static DynamicObject[] load(Object[] a0, DynamicObjectType a1) { return null; }
    public static DynamicObject[] load(String a0, String a1, QFilter[] a2) { return null; }
    public static DynamicObject[] load(String a0, String a1, QFilter[] a2, String a3) { return null; }
    public static DynamicObject loadSingle(Object a0, Object a1) { return null; }
    public static DynamicObject loadSingle(Object a0, String a1, Object a2) { return null; }
    public static DynamicObject loadSingleFromCache(Object a0, Object a1) { return null; }
    public static DynamicObject loadSingleFromCache(Object a0, String a1, Object a2) { return null; }
    public static DynamicObject newDynamicObject(String a0) { return null; }
}
