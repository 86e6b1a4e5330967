// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {
    default int[] batchCreateNewEntryRow(String a0, int a1) { return null; }
    default void beginInit() { }
    default int createNewEntryRow(String a0) { return 0; }
    default void createNewEntryRow(String a0, int a1, Object a2) { }
    default void deleteEntryData(String a0) { }
    default void deleteEntryRow(String a0, int a1) { }
    default void deleteEntryRows(String a0, int[] a1) { }
    default void endInit() { }
    default void filterEntry(String a0, EntryQueryParam a1) { }
    default boolean getDataChanged() { return false; }
    default DynamicObject getDataEntity() { return null; }
    default DynamicObject getDataEntity(boolean a0) { return null; }
    default MainEntityType getDataEntityType() { return null; }
    default int getEntryCurrentRowIndex(String a0) { return 0; }
    default DynamicObjectCollection getEntryEntity(String a0) { return null; }
    default int getEntryRowCount(String a0) { return 0; }
    default DynamicObject getEntryRowEntity(String a0, int a1) { return null; }
    default Object getValue(String a0) { return null; }
    default Object getValue(String a0, int a1) { return null; }
    default void putContextVariable(String a0, boolean a1) { }
    default void setDataChanged(boolean a0) { }
    default void setValue(String a0, Object a1) { }
    default void setValue(String a0, Object a1, int a2) { }
    default void updateCache() { }
    default void updateEntryCache(DynamicObjectCollection a0) { }
}
