// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import chatbi.host.Orm;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Loads full entity objects (all fields; the select list is not needed by the stand-in). */
public class BusinessDataServiceHelper {
    public BusinessDataServiceHelper() {
    }
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.loadByIds(type.getAlias() != null ? type : Orm.type(type.getName()), pks);
    }
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }
    /**
     * The fields argument is ignored, so every property is filled, whereas the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** loadSingle(pk, entity) or loadSingle(entity, filters); null when nothing matches. */
    public static DynamicObject loadSingle(Object a, Object b) {
        if (b instanceof String) {
            return Orm.loadById((String) b, a);
        }
        return first((String) a, (QFilter[]) b);
    }
    /** loadSingle(pk, entity, fields) or loadSingle(entity, fields, filters). */
    public static DynamicObject loadSingle(Object a, String b, Object c) {
        if (c instanceof QFilter[] || c == null && a instanceof String && Orm.isEntity((String) a)) {
            return first((String) a, (QFilter[]) c);
        }
        return Orm.loadById(b, a);
    }
    public static DynamicObject loadSingleFromCache(Object a, Object b) {
        return loadSingle(a, b);
    }
    public static DynamicObject loadSingleFromCache(Object a, String b, Object c) {
        return loadSingle(a, b, c);
    }
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Orm.type(entity));
    }

    private static DynamicObject first(String entity, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }
}
