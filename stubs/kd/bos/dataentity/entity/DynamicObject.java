// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import java.util.Date;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    public DynamicObject() {
    }
    public DynamicObject(DynamicObjectType a0) {
    }
    public Object get(Object a0) { return null; }
    public boolean getBoolean(String a0) { return false; }
    public DynamicObjectType getDataEntityType() { return null; }
    public Date getDate(String a0) { return null; }
    public DynamicObject getDynamicObject(String a0) { return null; }
    public DynamicObjectCollection getDynamicObjectCollection(String a0) { return null; }
    public DynamicObjectType getDynamicObjectType() { return null; }
    public int getInt(String a0) { return 0; }
    public ILocaleString getLocaleString(String a0) { return null; }
    public long getLong(String a0) { return 0L; }
    public String getString(String a0) { return null; }
    public void set(Object a0, Object a1) { }
}
