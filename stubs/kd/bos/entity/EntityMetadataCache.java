// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

public class EntityMetadataCache {
    public EntityMetadataCache() {
    }
    public static MainEntityType getDataEntityType(String a0) { return null; }
}
