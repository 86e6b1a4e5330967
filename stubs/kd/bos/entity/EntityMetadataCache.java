// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

import chatbi.host.Meta;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    public EntityMetadataCache() {
    }
    /** The entity's type from entity/<id>.json; an unknown entity fails as on the host. */
    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType t = Meta.type(entityId);
        if (t == null) {
            throw new KDBizException("entity not found: " + entityId + " (no entity/" + entityId + ".json)");
        }
        return t;
    }
}
