/*
 * Reads and updates themes stored as gai_cbi_theme_singledata records and the gai_cbi_dataset
 * records they draw on, and turns their rows into DTOs. Themes that use a data set are found by
 * two id queries, one on the theme's own dataset field and one on its data-set entry, then fully
 * loaded and ordered by id. Entry reads go through themeEntries, which gives an empty list for a
 * null or unknown theme id. Writes load the whole theme, change rows of its field entry in memory
 * and save the object. Inserts and field updates reorder the field entry by seq before saving.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.DataCaseSetEntryDTO;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.DataSetEntryDTO;
import kd.ai.chatbi.common.entity.DataShowConfigEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeBusinessEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主题（gai_cbi_theme_singledata）及其所用数据集（gai_cbi_dataset）的查询与维护
 */
public class SingleThemeService {

    /**
     * The single shared instance, reached through getInstance; the class holds only static
     * constants, so callers keep no state in it.
     */
    private static final SingleThemeService INSTANCE = new SingleThemeService();
    private static final String THEME = "gai_cbi_theme_singledata";
    private static final String DATASET = "gai_cbi_dataset";
    /**
     * Key of the theme's field entry collection; loadThemeByFieldEntry also uses it as the prefix
     * of its entry-id filter.
     */
    private static final String FIELD_ENTRY = "field_entryentity";

    private SingleThemeService() {
    }

    public static SingleThemeService getInstance() {
        return INSTANCE;
    }

    // ---------------- 数据集

    /**
     * 使用该数据集的主题（单数据集主题按 dataset，多数据集主题按数据集分录），字段分录只含该数据集的字段
     */
    public List<DataThemeDTO> queryByDataSet(Long dataSetId) {
        List<DataThemeDTO> themes = new ArrayList<>(8);
        for (DynamicObject theme : loadThemesByDataSet(dataSetId)) {
            DataThemeDTO dto = new DataThemeDTO();
            dto.setId((Long) theme.getPkValue());
            dto.setName(theme.getString("name"));
            dto.setStatus(theme.getString("status"));
            // A theme whose own dataset field is this data set keeps its whole field entry;
            // otherwise only rows whose field_datasetid matches are kept. For example, a theme
            // found through its data-set entry with rows from sets 1 and 2, queried for 2, returns
            // only the set-2 rows.
            boolean single = isSingleDataSetOf(theme, dataSetId);
            dto.setFieldEntryList(theme.getDynamicObjectCollection(FIELD_ENTRY).stream()
                    .filter(row -> single || Objects.equals(dataSetId, row.getLong("field_datasetid")))
                    .map(SingleThemeService::toFieldEntry).collect(Collectors.toList()));
            themes.add(dto);
        }
        return themes;
    }

    public List<String> queryNameByDataSet(Long dataSetId) {
        // Uses the same two-query lookup as queryByDataSet, so names come back in ascending theme
        // id order and each theme appears once.
        return loadThemesByDataSet(dataSetId).stream().map(theme -> theme.getString("name")).collect(Collectors.toList());
    }

    /**
     * 数据集的字段：编码为字段编码，名称为显示名称
     */
    public List<DataSetEntryDTO> queryDataSetEntryById(Long dataSetId) {
        // Reads the data set's fieldmeta entry; an unknown id gives an empty list rather than
        // null.
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(dataSetId, DATASET);
        List<DataSetEntryDTO> entries = new ArrayList<>(16);
        if (dataSet == null) {
            return entries;
        }
        // Each row keeps its entry id and seq, with fieldcode as the number, displayname as the
        // name and indextype as the indicator.
        for (DynamicObject row : dataSet.getDynamicObjectCollection("fieldmeta")) {
            DataSetEntryDTO dto = new DataSetEntryDTO();
            dto.setEntryId((Long) row.getPkValue());
            dto.setSeq(row.getInt("seq"));
            dto.setNumber(row.getString("fieldcode"));
            dto.setName(row.getString("displayname"));
            dto.setIndicator(row.getString("indextype"));
            entries.add(dto);
        }
        return entries;
    }

    public List<DataSetDTO> queryDataSetByIds(List<Long> dataSetIds) {
        // Rows come from one query with an in filter, so ids that match nothing are simply absent
        // and the order follows the query, not the input list.
        return queryDataSets(dataSetIds).stream().map(dataSet -> {
            DataSetDTO dto = new DataSetDTO();
            dto.setId(dataSet.getLong("id"));
            dto.setName(dataSet.getString("name"));
            dto.setType(dataSet.getString("sourcetype"));
            dto.setStatus(dataSet.getString("status"));
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * @return 数据集状态，数据集不存在时为 null
     */
    public String queryDataSetStatus(Long dataSetId) {
        // Delegates to the batch form with a one-element list; a missing data set leaves no key,
        // so get returns null.
        return queryDataSetStatus(Collections.singletonList(dataSetId)).get(dataSetId);
    }

    public Map<Long, String> queryDataSetStatus(List<Long> dataSetIds) {
        // A LinkedHashMap keeps the rows in the order the query returned them.
        Map<Long, String> result = new LinkedHashMap<>(8);
        queryDataSets(dataSetIds).forEach(dataSet -> result.put(dataSet.getLong("id"), dataSet.getString("status")));
        return result;
    }

    /**
     * 数据集 id -> {name, status}
     */
    public Map<Long, Map<String, String>> queryDataSetNameAndStatus(List<Long> dataSetIds) {
        // Each value map has exactly the keys name and status, keyed by the data set id read from
        // the id column.
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(8);
        for (DynamicObject dataSet : queryDataSets(dataSetIds)) {
            Map<String, String> info = new HashMap<>(2);
            info.put("name", dataSet.getString("name"));
            info.put("status", dataSet.getString("status"));
            result.put(dataSet.getLong("id"), info);
        }
        return result;
    }

    // ---------------- 主题分录

    public List<DataThemeBusinessEntryDTO> queryBusinessEntryById(Long themeId) {
        return themeEntries(themeId, "business_entryentity", row -> {
            DataThemeBusinessEntryDTO dto = new DataThemeBusinessEntryDTO();
            dto.setBusinessName(row.getString("business_name"));
            dto.setSynonyms(row.getString("business_synonyms"));
            // Normalises the stored flag: "true" in any case, or "1", becomes "1"; anything else,
            // null included, becomes "0".
            dto.setBusinesstermstatus("true".equalsIgnoreCase(row.getString("businesstermstatus")) || "1".equals(row.getString("businesstermstatus")) ? "1" : "0");
            return dto;
        });
    }

    /**
     * Reads the whole field entry with no data-set filter, unlike queryByDataSet; the multi
     * variant below does exactly the same.
     */
    public List<DataThemeFieldEntryDTO> querySingleFieldEntryById(Long themeId) {
        return themeEntries(themeId, FIELD_ENTRY, SingleThemeService::toFieldEntry);
    }

    public List<DataThemeFieldEntryDTO> queryMultiFieldEntryById(Long themeId) {
        return themeEntries(themeId, FIELD_ENTRY, SingleThemeService::toFieldEntry);
    }

    public List<DataCaseSetEntryDTO> queryCaseSetEntryById(Long themeId) {
        return themeEntries(themeId, "caseset_entryentity", row -> {
            DataCaseSetEntryDTO dto = new DataCaseSetEntryDTO();
            dto.setQuestion(row.getString("question"));
            return dto;
        });
    }

    public List<DataShowConfigEntryDTO> queryShowConfigEntryById(Long themeId) {
        return themeEntries(themeId, "showconfig_entryentity", row -> {
            DataShowConfigEntryDTO dto = new DataShowConfigEntryDTO();
            dto.setConfigName(row.getString("config_name"));
            return dto;
        });
    }

    // ---------------- 修改

    public void updateStatus(Long themeId, SingleThemeStatusEnum status) {
        // loadTheme falls back to the external theme entity, so a status update also applies to a
        // cbi_theme_external record with this id; the enum's code is what gets stored.
        DynamicObject theme = loadTheme(themeId);
        theme.set("status", status.getCode());
        SaveServiceHelper.save(new DynamicObject[]{theme});
    }

    public void updatePicture(Long themeId, String picture, String originPicture) {
        DynamicObject theme = loadTheme(themeId);
        theme.set("picture", picture);
        theme.set("origin_picture", originPicture);
        SaveServiceHelper.save(new DynamicObject[]{theme});
    }

    /** 主题，或外部主题（cbi_theme_external，同样的状态和图标字段） */
    private static DynamicObject loadTheme(Long themeId) {
        DynamicObject theme = BusinessDataServiceHelper.loadSingle(themeId, THEME);
        // Tried only when no gai_cbi_theme_singledata record has this id.
        return theme != null ? theme : BusinessDataServiceHelper.loadSingle(themeId, "cbi_theme_external");
    }

    /**
     * 主题字段随数据集字段更新：原名称、维度/指标、对应的数据集字段和顺序
     */
    public void updateEntry(Long themeEntryId, String name, String indicator, Long fieldId, Integer seq) {
        // The owning theme is found by querying for the entry id, so callers need not know the
        // theme id; an entry with no owner makes the call do nothing.
        DynamicObject theme = loadThemeByFieldEntry(themeEntryId);
        if (theme == null) {
            return;
        }
        for (DynamicObject row : theme.getDynamicObjectCollection(FIELD_ENTRY)) {
            if (themeEntryId.equals(row.getPkValue())) {
                // field_name and field_number are left unchanged; only the original name, the
                // indicator, the linked data set field and optionally seq follow the data set.
                row.set("field_originname", name);
                row.set("field_indicator", indicator);
                row.set("field_id", fieldId);
                // A null seq keeps the row's current order number.
                if (seq != null) {
                    row.set("seq", seq);
                }
            }
        }
        // Saving through saveSorted reorders the field entry, so a changed seq takes effect in the
        // stored order.
        saveSorted(theme);
    }

    public void deleteFieldEntry(List<DataThemeFieldEntryDTO> entries) {
        for (DataThemeFieldEntryDTO entry : entries) {
            // Each entry is handled on its own, so two entries of the same theme cause two loads
            // and two saves; a theme is saved only when removeIf actually removed a row.
            DynamicObject theme = loadThemeByFieldEntry(entry.getEntryId());
            if (theme != null && theme.getDynamicObjectCollection(FIELD_ENTRY).removeIf(row -> entry.getEntryId().equals(row.getPkValue()))) {
                SaveServiceHelper.save(new DynamicObject[]{theme});
            }
        }
    }

    public void insertEntry(Long themeId, Long fieldId, Integer seq, String number, String name, String indicator, Long dataSetId) {
        DynamicObject theme = BusinessDataServiceHelper.loadSingle(themeId, THEME);
        // addNew appends the row to the loaded field entry; saveSorted then moves it to its seq
        // position.
        DynamicObject row = theme.getDynamicObjectCollection(FIELD_ENTRY).addNew();
        row.set("field_id", fieldId);
        row.set("field_number", number);
        row.set("field_name", name);
        // field_name and field_originname both start as the data set field's name; updateEntry
        // later changes only the original name.
        row.set("field_originname", name);
        row.set("field_indicator", indicator);
        row.set("field_datasetid", dataSetId);
        // New fields always start as enable.
        row.set("field_status", "enable");
        if (seq != null) {
            row.set("seq", seq);
        }
        saveSorted(theme);
    }

    /**
     * @param status enable 或 disable
     */
    public void updateStatusFieldEntry(List<Long> entryIds, String status) {
        // Unknown entry ids are skipped; each known one costs a theme load and a save, even when
        // several ids share a theme.
        for (Long entryId : entryIds) {
            DynamicObject theme = loadThemeByFieldEntry(entryId);
            if (theme == null) {
                continue;
            }
            theme.getDynamicObjectCollection(FIELD_ENTRY).stream().filter(row -> entryId.equals(row.getPkValue()))
                    .forEach(row -> row.set("field_status", status));
            SaveServiceHelper.save(new DynamicObject[]{theme});
        }
    }

    // ---------------- 内部

    private static DataThemeFieldEntryDTO toFieldEntry(DynamicObject row) {
        // Shared mapper for a field-entry row, used by queryByDataSet and both field-entry reads
        // so the DTO shape stays the same.
        DataThemeFieldEntryDTO dto = new DataThemeFieldEntryDTO();
        dto.setEntryId((Long) row.getPkValue());
        dto.setFieldId(row.getLong("field_id"));
        dto.setNumber(row.getString("field_number"));
        dto.setName(row.getString("field_name"));
        dto.setOriginName(row.getString("field_originname"));
        dto.setIndicator(row.getString("field_indicator"));
        dto.setSynonyms(row.getString("field_synonyms"));
        dto.setStatus(row.getString("field_status"));
        return dto;
    }

    /**
     * True only when the theme's dataset reference is exactly this data set; a theme with no
     * dataset value is treated as multi-data-set and gets its rows filtered.
     */
    private static boolean isSingleDataSetOf(DynamicObject theme, Long dataSetId) {
        DynamicObject dataSet = theme.getDynamicObject("dataset");
        return dataSet != null && Objects.equals(dataSetId, dataSet.getPkValue());
    }

    private static List<DynamicObject> loadThemesByDataSet(Long dataSetId) {
        // A set merges the two query results, so a theme matching both filters is loaded only
        // once.
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(THEME, "id", new QFilter[]{new QFilter("dataset", "=", dataSetId)})
                .forEach(row -> ids.add(row.get("id")));
        QueryServiceHelper.query(THEME, "id", new QFilter[]{new QFilter("dataset_entryentity.datasetid", "=", dataSetId)})
                .forEach(row -> ids.add(row.get("id")));
        // Skips the bulk load when neither query matched.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] themes = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(THEME));
        List<DynamicObject> result = new ArrayList<>(themes.length);
        for (DynamicObject theme : themes) {
            result.add(theme);
        }
        // Sorting by primary key gives an ascending-id order whatever order the load returned.
        result.sort((a, b) -> Long.compare((Long) a.getPkValue(), (Long) b.getPkValue()));
        return result;
    }

    private static DynamicObjectCollection queryDataSets(List<Long> dataSetIds) {
        // Only id, name, sourcetype and status are selected, which are all the DTO and map
        // builders read.
        return QueryServiceHelper.query(DATASET, "id,name,sourcetype,status", new QFilter[]{new QFilter("id", "in", dataSetIds)});
    }

    private static <T> List<T> themeEntries(Long themeId, String entry, Function<DynamicObject, T> mapper) {
        // A null theme id short-circuits to an empty list without a load.
        DynamicObject theme = themeId == null ? null : BusinessDataServiceHelper.loadSingle(themeId, THEME);
        if (theme == null) {
            return new ArrayList<>(0);
        }
        return theme.getDynamicObjectCollection(entry).stream().map(mapper).collect(Collectors.toList());
    }

    private static DynamicObject loadThemeByFieldEntry(Long entryId) {
        // queryOne with the entry-id filter finds the owning theme's id, then the full theme is
        // loaded so its entries can be edited and saved.
        DynamicObject row = QueryServiceHelper.queryOne(THEME, "id", new QFilter[]{new QFilter(FIELD_ENTRY + ".id", "=", entryId)});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), THEME);
    }

    /**
     * 字段分录按序号排列后保存
     */
    private static void saveSorted(DynamicObject theme) {
        // Copies the rows, sorts the copy, then clears and refills the collection, so the
        // collection itself ends up in seq order before the save.
        DynamicObjectCollection rows = theme.getDynamicObjectCollection(FIELD_ENTRY);
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // List.sort is stable, so rows with the same seq keep their relative order; for example,
        // seqs 3, 1, 2 are stored as 1, 2, 3.
        sorted.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        rows.clear();
        rows.addAll(sorted);
        SaveServiceHelper.save(new DynamicObject[]{theme});
    }
}
