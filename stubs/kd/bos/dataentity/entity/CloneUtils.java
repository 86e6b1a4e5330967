// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Deep copies of data objects (entry rows copied, base data shared); optionally without primary keys. */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils() {
        this(false, false);
    }
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // In this stub, onlyDbProperty is ignored and every held value is copied. The host's
        // CloneUtils copies only stored properties when it is true.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (String k : source.keys()) {
            Object v = source.get(k);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectType itemType = rows.getDynamicObjectType();
                DynamicObjectCollection c = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(itemType, copy) : new DynamicObjectCollection(itemType, copy);
                for (DynamicObject r : rows) {
                    c.add((DynamicObject) clone(r));
                }
                v = c;
            } else if (v instanceof OrmLocaleValue) {
                v = new OrmLocaleValue(((OrmLocaleValue) v).getLocaleValue());
            }
            copy.set(k, v);
        }
        // only entity and entry types (those with a table) have a primary key
        if (clearPrimaryKeyValue && source.getDataEntityType().getAlias() != null) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
