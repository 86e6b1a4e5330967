// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import chatbi.host.Conv;
import chatbi.host.Orm;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Map-backed data object. Keys are the type's property names (case ignored); a property not set
 * yet reads as its default ("" for text, 0, false, null, an empty live collection for entries). Keys
 * the type does not list are kept as well (open types list none).
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Host side: the table row (column to value) the object was read from; an update writes only the columns that changed. */
    private Map<String, Object> loadedRow;

    public DynamicObject() {
        this(null);
    }
    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType();
    }

    public DynamicObjectType getDataEntityType() { return type; }
    public DynamicObjectType getDynamicObjectType() { return type; }

    @Override
    public Object getPkValue() { return get("id"); }

    /** The key under which a name is stored: the property's own name, else an existing key, else the name. */
    private String key(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p.getName();
        }
        if (!values.containsKey(name)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        return name;
    }

    private static String nameOf(Object key) {
        return key instanceof IDataEntityProperty ? ((IDataEntityProperty) key).getName() : String.valueOf(key);
    }

    /** Names of the values held (stand-in). */
    public java.util.Set<String> keys() {
        return java.util.Collections.unmodifiableSet(values.keySet());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(Object property) {
        String name = nameOf(property);
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        IDataEntityProperty p = type.getProperty(k);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(k);
        }
        if (p instanceof DynamicProperty) {
            Object d = ((DynamicProperty) p).getDefaultValue();
            if (d instanceof OrmLocaleValue) {
                values.put(k, d);
            }
            return d;
        }
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object o = get(ref);
                return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            // a dotted path walks into the referenced base data ("agentbaseid.id")
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // In this stub, a name that matches no property and no held key gives null, and set stores
        // it as a new key. The host's DynamicObject throws for a property its type does not
        // define.
        return null;
    }

    public void set(Object property, Object value) {
        String k = key(nameOf(property));
        IDataEntityProperty p = type.getProperty(k);
        if (p instanceof DynamicProperty) {
            value = Orm.coerce((DynamicProperty) p, value, this);
        }
        values.put(k, value);
    }

    public Map<String, Object> getLoadedRow() { return loadedRow; }
    public void setLoadedRow(Map<String, Object> row) { this.loadedRow = row; }

    public String getString(String name) { return Conv.str(get(name)); }
    public long getLong(String name) { return Conv.lng(get(name)); }
    public int getInt(String name) { return (int) Conv.lng(get(name)); }
    public boolean getBoolean(String name) { return Conv.bool(get(name)); }
    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Conv.dec(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }
    public Date getDate(String name) { return Conv.date(get(name)); }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v != null && !(v instanceof Collection)) {
            throw new ClassCastException(k + " holds " + v.getClass().getName() + ", not a DynamicObjectCollection");
        }
        IDataEntityProperty p = type.getProperty(k);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(k);
        DynamicObjectCollection c = p instanceof kd.bos.entity.property.MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(k, c);
        return c;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue l = new OrmLocaleValue(Conv.str(v));
        return l;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "DynamicObject" : type.getName()) + values;
    }
}
