/*
 * Tracks each knowledge item by a row keyed on sign, type and field code, and builds its vectors
 * on a background thread. insertKnowledge resets the row to IN_PROGRESS and schedules vectorize.
 * vectorize collects texts from a theme entry or from a field's distinct values, clears the old
 * vectors and upserts new ones in batches. It checks the row before and between batches, so a
 * pause or delete stops the work. end only moves a row out of IN_PROGRESS. For dimension
 * knowledge, endDataSet settles the data set once nothing is running or paused.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.VectorStatusEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.recallengine.common.utils.RecallThreadUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queue of knowledge to vectorise: the fields, business terms, case sets and recommended
 * questions of a theme, and the dimension values of a data set field. Each knowledge has a row in
 * t_gai_cbi_knowledge (status IN_PROGRESS, SUCCESS, FAIL or ON_PAUSED); the work runs in the
 * background, and when the last dimension knowledge of a data set ends, the data set and its
 * running record in t_gai_cbi_dataset_vector take the outcome.
 */
public class SearchService {
    private static final Log log = LogFactory.getLog(SearchService.class);
    private static final DBRoute ROUTE = DBRoute.of("aidb");
    private static final String TABLE = "t_gai_cbi_knowledge";
    private static final String DIMENSION = VectorTypeEnum.dimension.name();
    /**
     * Points are upserted per call in batches, so 1200 points go out as 500, 500 and 200.
     */
    private static final int BATCH = 500;
    /** Queued work starts after the calling request has written its own records. */
    private static final long QUEUE_DELAY_MS = 1000;
    /** Theme knowledge by vector type: entry, name field, synonym field. */
    private static final Map<String, String[]> THEME_ENTRIES = Map.of(
            VectorTypeEnum.metric.name(), new String[]{"field_entryentity", "field_name", "field_synonyms"},
            VectorTypeEnum.business.name(), new String[]{"business_entryentity", "business_name", "business_synonyms"},
            VectorTypeEnum.caseSet.name(), new String[]{"caseset_entryentity", "question", null},
            VectorTypeEnum.showConfig.name(), new String[]{"showconfig_entryentity", "config_name", "config_shortname"});

    /** sourceType and fieldCode are null for theme knowledge. */
    public void insertKnowledge(String vectorType, String sourceType, String sign, String fieldCode) {
        // A null field code is stored as an empty string. This lets the three-part key match by
        // equality, both in the table and in the vector payload.
        String code = fieldCode == null ? "" : fieldCode;
        // Delete then insert resets the row to IN_PROGRESS with no message, whatever its previous
        // state.
        DB.execute(ROUTE, "delete from " + TABLE + " where fsign = ? and ftype = ? and ffieldcode = ?",
                new Object[]{sign, vectorType, code});
        DB.execute(ROUTE, "insert into " + TABLE + " (fid, fsign, ftype, fsourcetype, ffieldcode, fstatus, fmodifytime)"
                        + " values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{DB.genGlobalLongId(), sign, vectorType, sourceType, code, VectorStatusEnum.IN_PROGRESS.getValue(), new Date()});
        // The work starts after the delay on RecallThreadUtils' executor. The caller returns at
        // once, and the future is dropped, so no failure reaches the caller.
        CompletableFuture.runAsync(() -> vectorize(vectorType, sourceType, sign, code),
                CompletableFuture.delayedExecutor(QUEUE_DELAY_MS, TimeUnit.MILLISECONDS, RecallThreadUtils::execute));
    }

    /** Removes the knowledge's vectors; delDb also drops its row. */
    public void deleteKnowledge(String vectorType, String sourceType, String sign, String fieldCode, boolean delDb) {
        String code = fieldCode == null ? "" : fieldCode;
        // Vectors are always removed, but the row, and with it the status, stays unless delDb is
        // set.
        VectorStore.delete(VectorStore.KNOWLEDGE, Map.of("sign", sign, "type", vectorType, "fieldCode", code));
        if (delDb) {
            DB.execute(ROUTE, "delete from " + TABLE + " where fsign = ? and ftype = ? and ffieldcode = ?",
                    new Object[]{sign, vectorType, code});
        }
    }

    /** Queues the knowledge again; without flag, knowledge already written is left as it is. */
    public void retryKnowledge(String vectorType, String sourceType, String sign, String fieldCode, boolean flag) {
        // A missing row gives null, which never equals SUCCESS, so unknown knowledge is always
        // queued.
        Integer status = status(sign, vectorType, fieldCode == null ? "" : fieldCode);
        if (flag || !Objects.equals(status, VectorStatusEnum.SUCCESS.getValue())) {
            insertKnowledge(vectorType, sourceType, sign, fieldCode);
        }
    }

    public void batchDeleteKnowledgeByDataSet(String sourceType, String dataSetId) {
        // Clears every dimension vector and row of the data set, across all field codes.
        VectorStore.delete(VectorStore.KNOWLEDGE, Map.of("sign", dataSetId, "type", DIMENSION));
        DB.execute(ROUTE, "delete from " + TABLE + " where fsign = ? and ftype = ?", new Object[]{dataSetId, DIMENSION});
    }

    /** Pauses the data set's running dimension knowledge; retryKnowledge continues it. */
    public void stopVectorByDimension(String sourceType, String dataSetId) {
        // Only IN_PROGRESS rows change, so finished or failed items keep their state. A running
        // worker sees the change at its next check and stops.
        DB.execute(ROUTE, "update " + TABLE + " set fstatus = ?, fmodifytime = ? where fsign = ? and ftype = ? and fstatus = ?",
                new Object[]{VectorStatusEnum.ON_PAUSED.getValue(), new Date(), dataSetId, DIMENSION, VectorStatusEnum.IN_PROGRESS.getValue()});
    }

    /** Distinct dimension values stored for the data set. */
    public long count(String dataSetId) {
        // Counts the stored dimension points of the data set across all its field codes.
        return VectorStore.count(VectorStore.KNOWLEDGE, Map.of("sign", dataSetId, "type", DIMENSION));
    }

    /** Knowledge rows whose columns (fsign, ftype ...) equal the filter's values. */
    public List<Knowledge> queryKnowledge(Map<String, Object> filter) {
        // Each key becomes column = ? joined by and. The values bind in the same map's iteration
        // order, and an empty map reads every row.
        String where = filter.keySet().stream().map(column -> column + " = ?").collect(Collectors.joining(" and "));
        return DB.query(ROUTE, "select ffieldcode, fstatus, fmessage from " + TABLE + (where.isEmpty() ? "" : " where " + where),
                filter.values().toArray(), rs -> {
                    List<Knowledge> list = new ArrayList<>();
                    while (rs.next()) {
                        Knowledge knowledge = new Knowledge();
                        knowledge.setFieldCode(rs.getString(1));
                        knowledge.setStatus(rs.getInt(2));
                        knowledge.setMessage(rs.getString(3));
                        list.add(knowledge);
                    }
                    return list;
                });
    }

    private void vectorize(String vectorType, String sourceType, String sign, String fieldCode) {
        // owner is both the base of every payload and the delete filter, so the delete removes
        // exactly this item's points.
        Map<String, Object> owner = Map.of("sign", sign, "type", vectorType, "fieldCode", fieldCode);
        try {
            List<JSONObject> points = new ArrayList<>();
            // All texts are built before any store change. Each entry holds the text and the value
            // it stands for.
            for (String[] text : DIMENSION.equals(vectorType) ? dimensionTexts(sign, fieldCode) : themeTexts(vectorType, sign)) {
                Map<String, Object> payload = new HashMap<>(owner);
                payload.put("value", text[1]);
                points.add(VectorStore.point(VectorStore.pointId(sign + ":" + vectorType + ":" + fieldCode, text[0]), text[0], payload));
            }
            // If the row left IN_PROGRESS while the texts were read, the work stops with the old
            // vectors still in place. For dimensions, the data set may still be settled.
            if (!running(sign, vectorType, fieldCode)) {
                if (DIMENSION.equals(vectorType)) {
                    endDataSet(sign);
                }
                return;
            }
            // Old points are removed only once the item is known to be running, so the store holds
            // a partial set while the batches are upserted.
            VectorStore.delete(VectorStore.KNOWLEDGE, owner);
            for (int from = 0; from < points.size(); from += BATCH) {
                // Checked before every batch, so a pause partway through keeps the batches already
                // written.
                if (!running(sign, vectorType, fieldCode)) {
                    if (DIMENSION.equals(vectorType)) {
                        endDataSet(sign);
                    }
                    return;
                }
                VectorStore.upsert(VectorStore.KNOWLEDGE, points.subList(from, Math.min(points.size(), from + BATCH)));
            }
            // end changes only a row still IN_PROGRESS, so a pause after the last batch keeps
            // ON_PAUSED.
            end(sign, vectorType, fieldCode, VectorStatusEnum.SUCCESS.getValue(), null);
        } catch (RuntimeException e) {
            log.error("vectorize {} {} {} failed", vectorType, sign, fieldCode, e);
            end(sign, vectorType, fieldCode, VectorStatusEnum.FAIL.getValue(), String.valueOf(e.getMessage()));
        }
        // Runs after success or failure alike, so whichever dimension item ends last settles the
        // data set.
        if (DIMENSION.equals(vectorType)) {
            endDataSet(sign);
        }
    }

    private void end(String sign, String vectorType, String fieldCode, int status, String message) {
        DB.execute(ROUTE, "update " + TABLE + " set fstatus = ?, fmessage = ?, fmodifytime = ? where fsign = ? and ftype = ? and ffieldcode = ? and fstatus = ?",
                new Object[]{status, message, new Date(), sign, vectorType, fieldCode, VectorStatusEnum.IN_PROGRESS.getValue()});
    }

    /** Once no dimension knowledge of the data set runs or waits, its running record and status take the outcome. */
    private void endDataSet(String dataSetId) {
        Map<String, Object> filter = new HashMap<>(2);
        filter.put("fsign", dataSetId);
        filter.put("ftype", DIMENSION);
        List<Knowledge> all = queryKnowledge(filter);
        // Any item still running or paused defers the roll-up; the last one to end calls this
        // again.
        if (all.stream().anyMatch(k -> k.getStatus() == VectorStatusEnum.IN_PROGRESS.getValue()
                || k.getStatus() == VectorStatusEnum.ON_PAUSED.getValue())) {
            return;
        }
        List<Knowledge> failed = all.stream().filter(k -> k.getStatus() == VectorStatusEnum.FAIL.getValue()).collect(Collectors.toList());
        int status = (failed.isEmpty() ? VectorStatusEnum.SUCCESS : VectorStatusEnum.FAIL).getValue();
        // Failed items are listed one per line as field code and message. The list is cut to 1500
        // characters for the record.
        String message = failed.isEmpty() ? null : failed.stream().map(k -> k.getFieldCode() + "：" + k.getMessage())
                .collect(Collectors.joining("\n"));
        long id = Long.parseLong(dataSetId);
        DataSetUtil.updateDatasetVectorRecordStatus(id, VectorStatusEnum.IN_PROGRESS.getValue(), status,
                message == null ? null : message.substring(0, Math.min(1500, message.length())));
        // The data set status is stored as text and moves only while it is still IN_PROGRESS.
        DB.update(ROUTE, "update t_gai_cbi_dataset set fstatus = ? where fid = ? and fstatus = ?",
                new Object[]{String.valueOf(status), id, String.valueOf(VectorStatusEnum.IN_PROGRESS.getValue())});
    }

    /** False once the knowledge is paused or deleted. */
    private boolean running(String sign, String vectorType, String fieldCode) {
        return Objects.equals(status(sign, vectorType, fieldCode), VectorStatusEnum.IN_PROGRESS.getValue());
    }

    private Integer status(String sign, String vectorType, String fieldCode) {
        // Returns null when no row exists, for example after deleteKnowledge with delDb.
        return DB.query(ROUTE, "select fstatus from " + TABLE + " where fsign = ? and ftype = ? and ffieldcode = ?",
                new Object[]{sign, vectorType, fieldCode}, rs -> rs.next() ? rs.getInt(1) : null);
    }

    /** Texts (and the value each stands for) of a theme's entry: the name and each synonym. */
    private List<String[]> themeTexts(String vectorType, String themeId) {
        String[] entry = THEME_ENTRIES.get(vectorType);
        // A sign that is not numeric throws NumberFormatException, which vectorize records as a
        // failure.
        DynamicObject theme = BusinessDataServiceHelper.loadSingle(Long.parseLong(themeId), "gai_cbi_theme_singledata");
        List<String[]> texts = new ArrayList<>();
        for (DynamicObject row : theme.getDynamicObjectCollection(entry[0])) {
            String name = row.getString(entry[1]);
            if (name == null || name.isBlank()) {
                continue;
            }
            // Every text from nameAndAliases stands for the entry name.
            for (String text : VectorStore.nameAndAliases(name, entry[2] == null ? null : row.getString(entry[2]))) {
                texts.add(new String[]{text, name});
            }
        }
        return texts;
    }

    /**
     * Distinct non-blank values of the data set's field, read where the data set's source keeps
     * them, at most max_recall_single_dimension_values_count.
     */
    private List<String[]> dimensionTexts(String dataSetId, String fieldCode) {
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(Long.parseLong(dataSetId), "gai_cbi_dataset");
        String sourceType = dataSet.getString("sourcetype");
        String table = dataSet.getString("tablename");
        // 100000 is passed as the setting's default. A value that is not numeric throws.
        int max = Integer.parseInt(ChatBiConfig.getConfigValue("max_recall_single_dimension_values_count", "100000"));
        List<String[]> texts = new ArrayList<>();
        // Form-page sources read through the ORM with distinct and top. Blank values are dropped
        // after the cap, so fewer than max texts may come back.
        if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
            try (DataSet values = QueryServiceHelper.queryDataSet("CBI.SearchService", table, fieldCode,
                    new QFilter[]{new QFilter(fieldCode, "is not null", null)}, null).distinct().top(max)) {
                values.forEach(row -> addValue(texts, row.getString(fieldCode)));
            }
            return texts;
        }
        DBRoute route = ROUTE;
        // External sources use the data set's configured route, and every other non-form source
        // reads from aidb.
        if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
            route = DBSourceService.getDBRouteById(dataSet.getDynamicObject("dbconfigid").getPkValue());
        }
        String sql = String.format("select distinct %s from %s where %s is not null", fieldCode, table, fieldCode);
        return DB.query(route, sql, rs -> {
            // rs.next() is evaluated first, so once the cap is reached one more row is read and
            // dropped. Blank values do not count toward max.
            while (rs.next() && texts.size() < max) {
                addValue(texts, rs.getString(1));
            }
            return texts;
        });
    }

    private static void addValue(List<String[]> texts, String value) {
        // Null and blank values are skipped. A kept value is both the text and what it stands for.
        if (value != null && !value.isBlank()) {
            texts.add(new String[]{value, value});
        }
    }
}
