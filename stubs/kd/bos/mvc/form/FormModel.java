// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The data model of a view: one data entity of the form's entity (or of an open type: a free map where
 * any key can be set and entries are made on first use). An entry-row field is found in the entity's
 * entries, in the form file's "entries", in rows that already hold it, else in the entry used last.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final String entityId;
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Set<String> headerKeys = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, EntryQueryParam> entryFilters = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();
    private String lastEntry;
    private int initLevel;
    private boolean dataChanged;

    public FormModel(FormView view, String entityId, Map<String, List<String>> declaredEntries) {
        this.view = view;
        this.entityId = entityId;
        this.type = entityId != null ? EntityMetadataCache.getDataEntityType(entityId) : new MainEntityType(view.getFormId());
        if (declaredEntries != null) {
            declaredEntries.forEach((entry, fields) -> {
                entries.add(entry);
                fields.forEach(f -> fieldEntry.put(f, entry));
            });
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (isEntry(p)) {
                entries.add(p.getName());
            }
        }
        this.data = new DynamicObject(type);
    }

    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp);
    }

    /** The entity id of the model, null for a free model. */
    public String getEntityId() { return entityId; }

    /** Host side: a fresh data entity (new form or bill). */
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
        dataChanged = false;
    }

    /** Host side: the loaded bill row becomes the data entity. */
    public void setDataEntity(DynamicObject loaded) {
        data = loaded;
        currentRows.clear();
        dataChanged = false;
    }

    /** Host side: another entity type (getEntityType event). */
    public void setEntityType(MainEntityType newType) {
        type = newType;
        data = new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity() { return data; }
    /**
     * The includeEntries flag is ignored here and the one entity is always returned as it stands,
     * unlike the host, where true asks for the entity together with its entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) { return data; }
    @Override
    public MainEntityType getDataEntityType() { return type; }

    /** Keys of header values: the entity's fields and those set through the model. */
    public List<String> getHeaderKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!isEntry(p)) {
                keys.add(p.getName());
            }
        }
        keys.addAll(headerKeys);
        return new ArrayList<>(keys);
    }

    /** Keys of the entries known to the model. */
    public List<String> getEntryKeys() { return new ArrayList<>(entries); }

    // ---- header and entry values

    @Override
    public Object getValue(String key) {
        String entry = entryFor(key, false);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryFor(key, true);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = rowOf(entry, row);
        return r == null ? null : r.get(key);
    }

    public Object getValue(String key, Integer row) {
        return getValue(key, row == null ? 0 : row.intValue());
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryFor(key, false);
        if (entry == null) {
            set(data, key, value, -1, null);
        } else {
            setValue(key, value, Math.max(getEntryCurrentRowIndex(entry), 0));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryFor(key, true);
        if (entry == null) {
            set(data, key, value, -1, null);
            return;
        }
        DynamicObject r = rowOf(entry, row);
        if (r == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row + " (field " + key + ")");
        }
        fieldEntry.putIfAbsent(key, entry);
        set(r, key, value, row, entry);
    }

    public void setValue(String key, Object value, Integer row) {
        setValue(key, value, row == null ? 0 : row.intValue());
    }

    private void set(DynamicObject target, String key, Object value, int row, String entry) {
        if (entry == null) {
            headerKeys.add(key);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel > 0 || same(old, now)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        if (p == null) {
            DynamicProperty dp = new DynamicProperty(key, "text");
            dp.setParent(target.getDataEntityType());
            p = dp;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, p, new ChangeData[]{new ChangeData(target, row, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforePropertyChanged(args);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return chatbi.host.Conv.compare(a, b) == 0;
        }
        return Objects.equals(a, b) || (a == null && "".equals(b)) || ("".equals(a) && b == null);
    }

    private DynamicObjectType entryType(String entry) {
        IDataEntityProperty p = type.getProperty(entry);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        return getEntryEntity(entry).getDynamicObjectType();
    }

    /** Host side: the field belongs to rows of the entry. */
    public void setEntryField(String field, String entry) {
        entries.add(entry);
        fieldEntry.put(field, entry);
    }

    /**
     * The entry that holds a field, null for a header field: the form file or earlier use, the entity's
     * fields, rows that hold it; an unknown field addressed with a row belongs to the entry used last.
     */
    public String entryFor(String field, boolean withRow) {
        String e = fieldEntry.get(field);
        if (e != null) {
            return e;
        }
        if (type.getProperty(field) != null || entries.contains(field)) {
            return null;
        }
        for (String entry : entries) {
            if (entryType(entry).getProperty(field) != null) {
                fieldEntry.put(field, entry);
                return entry;
            }
        }
        if (headerKeys.contains(field)) {
            return null;
        }
        for (String entry : entries) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            if (!rows.isEmpty() && rows.get(0).containsProperty(field)) {
                return entry;
            }
        }
        if (withRow && lastEntry != null) {
            return lastEntry;
        }
        if (withRow && !entries.isEmpty()) {
            return entries.iterator().next();
        }
        return null;
    }

    private DynamicObject rowOf(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        entries.add(entry);
        String parent = type.getProperty(entry) == null ? parentEntry(entry) : null;
        if (parent != null) {
            // a sub-entry: the rows under the parent entry's current row
            DynamicObject row = rowOf(parent, getEntryCurrentRowIndex(parent));
            return row != null ? row.getDynamicObjectCollection(entry) : new DynamicObjectCollection(
                    ((DynamicCollectionProperty) entryType(parent).getProperty(entry)).getDynamicCollectionItemPropertyType(), null);
        }
        return data.getDynamicObjectCollection(entry);
    }

    /** The entry of the entity whose rows hold the sub-entry, or null. */
    private String parentEntry(String subEntry) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rowType = isEntry(p) ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
            if (rowType != null && rowType.getProperty(subEntry) instanceof DynamicCollectionProperty) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        lastEntry = entry;
        return rowOf(entry, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        Integer row = currentRows.get(entry);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    /** Host side: the focus row of an entry (row click, grid selection). */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public void createNewEntryRow(String entry, int row, Object dataEntity) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        lastEntry = entry;
        DynamicObject r = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : new DynamicObject(rows.getDynamicObjectType());
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, r);
        currentRows.put(entry, at);
        afterAddRows(entry, new int[]{at});
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        lastEntry = entry;
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            added[i] = rows.size() - 1;
        }
        if (count > 0) {
            currentRows.put(entry, added[count - 1]);
            afterAddRows(entry, added);
        }
        return added;
    }

    private void afterAddRows(String entry, int[] added) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        RowDataEntity[] rowData = new RowDataEntity[added.length];
        for (int i = 0; i < added.length; i++) {
            rowData[i] = new RowDataEntity(added[i], rows.get(added[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entry), rowData);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
        for (int row : added) {
            chatbi.host.Host.packageData(view, entry, row);
        }
    }

    private EntryProp entryProp(String entry) {
        IDataEntityProperty p = type.getProperty(entry);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        EntryProp e = new EntryProp();
        e.setName(entry);
        e.setParent(type);
        e.setItemType(getEntryEntity(entry).getDynamicObjectType());
        return e;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        lastEntry = entry;
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp(entry), rowIndexes.clone());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        currentRows.remove(entry);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryProp(entry), sorted);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(after);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        lastEntry = entry;
        BeforeDeleteEntryEventArgs before = new BeforeDeleteEntryEventArgs(this, entryProp(entry));
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDeleteEntry(before);
        }
        if (before.isCancel()) {
            return;
        }
        rows.clear();
        currentRows.remove(entry);
    }

    /** Filters the rows an entry's grid shows (the rows stay in the model); no condition shows every row. */
    @Override
    public void filterEntry(String entry, EntryQueryParam param) {
        if (param == null || param.getFilterItems().isEmpty()) {
            entryFilters.remove(entry);
        } else {
            entryFilters.put(entry, param);
        }
    }

    /** The indexes of the rows an entry's grid shows under its filter, or null when it is not filtered. */
    public List<Integer> getShownRows(String entry) {
        EntryQueryParam param = entryFilters.get(entry);
        if (param == null) {
            return null;
        }
        List<Integer> shown = new ArrayList<>();
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            if (param.matches(r::get)) {
                shown.add(i);
            }
        }
        return shown;
    }

    // ---- state

    @Override
    public void beginInit() { initLevel++; }
    @Override
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }
    @Override
    public boolean getDataChanged() { return dataChanged; }
    @Override
    public void setDataChanged(boolean changed) { dataChanged = changed; }
    public void setDataChanged(Boolean changed) { dataChanged = Boolean.TRUE.equals(changed); }
    @Override
    public void putContextVariable(String key, boolean value) { context.put(key, value); }
    public Object getContextVariable(String key) { return context.get(key); }
    /**
     * This stub does nothing here, so no model data is written to a cache between calls, unlike
     * the host, where this stores the model's current data in its cache.
     */
    @Override
    public void updateCache() { }
    /**
     * This stub does nothing here and ignores the rows passed in, unlike the host, which caches
     * the given entry rows.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) { }
}
