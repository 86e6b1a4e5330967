// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

/** Type of an entity (name = entity id, alias = table), built by EntityMetadataCache from entity/<id>.json. */
public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType() {
    }
    public MainEntityType(String name) {
        super(name);
    }

    /** Every field by name, fields of entry rows included (entries themselves too). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            all.putIfAbsent(p.getName(), p);
            if (p instanceof EntryProp) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public void registerSimpleProperty(TextProp property) { addProperty(property); }
}
