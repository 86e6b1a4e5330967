// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * Every method here defaults to doing nothing or returning null, 0 or false, unlike the host's
 * data models, which keep and return the form's values.
 */
public interface IDataModel {
    default int[] batchCreateNewEntryRow(String entry, int count) { return null; }
    default void beginInit() { }
    default int createNewEntryRow(String entry) { return 0; }
    default void createNewEntryRow(String entry, int row, Object dataEntity) { }
    default void deleteEntryData(String entry) { }
    default void deleteEntryRow(String entry, int row) { }
    default void deleteEntryRows(String entry, int[] rowIndexes) { }
    default void endInit() { }
    default void filterEntry(String entry, EntryQueryParam param) { }
    default boolean getDataChanged() { return false; }
    default DynamicObject getDataEntity() { return null; }
    default DynamicObject getDataEntity(boolean includeEntries) { return null; }
    default MainEntityType getDataEntityType() { return null; }
    default int getEntryCurrentRowIndex(String entry) { return 0; }
    default DynamicObjectCollection getEntryEntity(String entry) { return null; }
    default int getEntryRowCount(String entry) { return 0; }
    default DynamicObject getEntryRowEntity(String entry, int row) { return null; }
    default Object getValue(String key) { return null; }
    default Object getValue(String key, int row) { return null; }
    default void putContextVariable(String key, boolean value) { }
    default void setDataChanged(boolean changed) { }
    default void setValue(String key, Object value) { }
    default void setValue(String key, Object value, int row) { }
    default void updateCache() { }
    default void updateEntryCache(DynamicObjectCollection rows) { }
}
