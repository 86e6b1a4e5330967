// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
    }
    public void addProperty(Object a0) { }
    public Map<String,IDataEntityProperty> getAllFields() { return null; }
    public LocaleString getDisplayName() { return null; }
    public void registerSimpleProperty(TextProp a0) { }
    public void setName(String a0) { }
    @Override
    public Object clone() { return null; }
}
