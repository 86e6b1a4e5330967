// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    default String getAlias() { return null; }
    default LocaleString getDisplayName() { return null; }
    default String getName() { return null; }
    default IDataEntityType getParent() { return null; }
    default boolean isDbIgnore() { return false; }
}
