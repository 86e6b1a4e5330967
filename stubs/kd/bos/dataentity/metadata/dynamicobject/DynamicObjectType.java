// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Type of a DynamicObject: name (entity id or entry key), alias (table) and properties. A type
 * without properties is open: its objects take any key.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }
    public DynamicObjectType(String name) {
        this.name = name;
    }
    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** Table of the type's rows. */
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public DataEntityPropertyCollection getProperties() { return properties; }
    public IDataEntityProperty getProperty(String name) { return properties.get(name); }

    public void addProperty(Object property) {
        IDataEntityProperty p = (IDataEntityProperty) property;
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        properties.add(p);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.properties.addAll(properties);
        return t;
    }

    @Override
    public String toString() { return name; }
}
