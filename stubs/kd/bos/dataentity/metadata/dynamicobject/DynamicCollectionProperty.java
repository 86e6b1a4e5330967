// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

/** A collection of rows (entry rows, multi-select base data). */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setKind("entry");
    }
    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
}
