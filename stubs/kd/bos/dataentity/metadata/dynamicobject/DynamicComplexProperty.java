// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

import chatbi.host.Meta;

/** A reference to one object of another entity (base data). */
public class DynamicComplexProperty extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setKind("basedata");
    }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }

    public DynamicObjectType getDynamicComplexPropertyType() {
        if (complexType == null && baseEntityId != null) {
            DynamicObjectType t = Meta.type(baseEntityId);
            return t != null ? t : new DynamicObjectType(baseEntityId);
        }
        return complexType;
    }
}
