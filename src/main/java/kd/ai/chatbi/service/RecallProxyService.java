/*
 * Builds keyword points and writes them to VectorStore's KEYWORD collection. For an agent,
 * keywords come from its value-recall dimension rows, business query config entries and
 * recommended questions. Base-data knowledge contributes the distinct values of its enabled
 * fields. Agent keywords carry agentId, type and value in the payload. Most writes go through
 * replace, which deletes the agent's points of one type and then upserts the new list, so a full
 * rewrite leaves none of the old keywords of that type. The incremental dimension write only
 * upserts. The photo search reads the separate PHOTO collection.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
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
 * Keeps the recall store of announced agents in step with their configuration: dimension values
 * of the value recall, the names and aliases of the business query config, recommended questions,
 * and base-data knowledge. Each keyword is embedded and stored with its agent, type and the value
 * it stands for.
 */
public class RecallProxyService {
    private static final Log log = LogFactory.getLog(RecallProxyService.class);
    /** Business query config entries: type, entry, name field, alias field, enabled field. */
    private static final String[][] SEARCH_CONFIGS = {
            {"name", "nameconfigentry", "indexfield", "indexalias", null},
            {"package", "packageconfigentry", "packagename", "packagealias", "packagestatus"},
            {"filter", "filterconfigentry", "filtername", "filteralias", "filterstatus"},
            {"fallback", "fallbackconfigentry", "queryname", "fallbackalias", "fallbackstatus"}};

    public void writeDataConfigKeyword(Long agentId) {
        // Full rewrite: since is null, so every dimension row is read, and all of the agent's
        // dimension keywords are replaced.
        replace(agentId, "dimension", dimensionKeywords(agentId, null));
    }

    /** Writes the dimension values changed since the given time; older keywords stay. */
    public void incrementWriteDataConfigKeyword(Long agentId, LocalDateTime since) {
        // No delete precedes the upsert, so keywords of dimension rows removed from the config
        // stay until a full write.
        VectorStore.upsert(VectorStore.KEYWORD, dimensionKeywords(agentId, since));
    }

    public void writeSearchConfigKeyword(Long agentId, boolean nameCf, boolean packageCf, boolean filterCf, boolean fallbackCf) {
        DynamicObject bizData = BusinessDataServiceHelper.loadSingle("cbi_agent_bizdata",
                new QFilter[]{new QFilter("agentbaseid", "=", agentId)});
        // The flags line up by index with the SEARCH_CONFIGS rows: name, package, filter,
        // fallback. An unset flag leaves the stored keywords of that type untouched.
        boolean[] flags = {nameCf, packageCf, filterCf, fallbackCf};
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) {
                continue;
            }
            String[] cfg = SEARCH_CONFIGS[i];
            List<JSONObject> keywords = new ArrayList<>();
            // With no bizdata record the list stays empty, so replace still clears every keyword
            // of each selected type.
            if (bizData != null) {
                for (DynamicObject row : bizData.getDynamicObjectCollection(cfg[1])) {
                    String name = row.getString(cfg[2]);
                    // Rows with a blank name are skipped, and so are disabled rows. Name entries
                    // have no enabled field (cfg[4] is null), so they are taken whenever their
                    // name is set.
                    if (isBlank(name) || cfg[4] != null && !row.getBoolean(cfg[4])) {
                        continue;
                    }
                    // Every text from nameAndAliases becomes one keyword whose value is the entry
                    // name.
                    for (String text : VectorStore.nameAndAliases(name, row.getString(cfg[3]))) {
                        keywords.add(keyword(agentId, cfg[0], text, name, null));
                    }
                }
            }
            replace(agentId, cfg[0], keywords);
        }
    }

    public void writeRcommQuestionConfigKeyword(Long agentId) {
        DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle("cbi_agent_baseinfo",
                new QFilter[]{new QFilter("agentbaseid", "=", agentId)});
        List<JSONObject> keywords = new ArrayList<>();
        if (baseInfo != null) {
            for (DynamicObject row : baseInfo.getDynamicObjectCollection("entryentity")) {
                String question = row.getString("recommendedqueries");
                if (!isBlank(question)) {
                    // A question stands for itself, so its text and value are the same.
                    keywords.add(keyword(agentId, "question", question, question, null));
                }
            }
        }
        replace(agentId, "question", keywords);
    }

    public void deleteAll(Long agentId) {
        // Only agentId is filtered, so every keyword type of the agent is removed.
        VectorStore.delete(VectorStore.KEYWORD, Map.of("agentId", String.valueOf(agentId)));
    }

    /** Writes the distinct values of the enabled text fields of the base data the knowledge names. */
    public void writeBasedataKeyword(long basedataKnowId) {
        DynamicObject know = BusinessDataServiceHelper.loadSingle(basedataKnowId, "cbi_basedata_know");
        String number = know.getString("number");
        List<JSONObject> keywords = new ArrayList<>();
        for (DynamicObject field : know.getDynamicObjectCollection("fieldmeta")) {
            // Only fields whose fieldstatus reads exactly true contribute values.
            if (!"true".equals(field.getString("fieldstatus"))) {
                continue;
            }
            String fieldCode = field.getString("fieldcode");
            // Distinct non-null, non-empty values of the field, read from the base data entity
            // named by number. try-with-resources closes the DataSet.
            try (DataSet values = QueryServiceHelper.queryDataSet("CBI.writeBasedataKeyword", number, fieldCode,
                    new QFilter[]{new QFilter(fieldCode, "is not null", null), new QFilter(fieldCode, "!=", "")}, null)
                    .distinct()) {
                while (values.hasNext()) {
                    String value = values.next().getString(fieldCode);
                    Map<String, Object> payload = new HashMap<>(4);
                    payload.put("type", "basedata");
                    payload.put("number", number);
                    payload.put("field", fieldCode);
                    payload.put("value", value);
                    // Base-data points carry no agentId, so agent-level deletes never remove them.
                    // The id seed joins number and field code, and pairs that with the value.
                    keywords.add(VectorStore.point(VectorStore.pointId("basedata:" + number + ":" + fieldCode, value), value, payload));
                }
            }
        }
        // The old points are deleted only after every value has been read, so a query failing in
        // the loop leaves the previous keywords in place.
        deleteBasedataKeyword(number);
        VectorStore.upsert(VectorStore.KEYWORD, keywords);
    }

    public void deleteBasedataKeyword(String basedataNumber) {
        VectorStore.delete(VectorStore.KEYWORD, Map.of("type", "basedata", "number", basedataNumber));
    }

    /**
     * The photos of the photo library (indexed in the store's photo collection by their
     * descriptions) closest to the name, best first; null when the store cannot be reached.
     */
    public RecallResultDTO recallKeywordAgentPhoto(String name, int topK) {
        try {
            // An empty filter searches the whole photo collection. Each hit becomes one Value
            // holding one Content with the hit's id, all inside a single Match.
            JSONArray hits = VectorStore.search(VectorStore.PHOTO, name, topK, Map.of());
            List<RecallResultDTO.Value> values = new ArrayList<>(hits.size());
            for (int i = 0; i < hits.size(); i++) {
                values.add(new RecallResultDTO.Value(List.of(new RecallResultDTO.Content(hits.getJSONObject(i).getString("id")))));
            }
            return new RecallResultDTO(List.of(new RecallResultDTO.Match(values)));
        } catch (Exception e) {
            log.error("recallKeywordAgentPhoto failed", e);
            return null;
        }
    }

    /** Keywords from the agent's value-recall rows, those updated since the time when one is given. */
    private List<JSONObject> dimensionKeywords(Long agentId, LocalDateTime since) {
        // An agent without a data config gets an empty list, which in writeDataConfigKeyword still
        // clears its dimension keywords.
        DynamicObject config = QueryServiceHelper.queryOne("cbi_agent_dataconfig", "id",
                new QFilter[]{new QFilter("agentbaseid", "=", agentId)});
        if (config == null) {
            return new ArrayList<>();
        }
        String sql = "select fdimensionname, fdimensionvaluename, fdimensionvaluealias from t_cbi_dimension_val_conf where fid = ?";
        Object[] params = {config.getLong("id")};
        // A given since time adds the update-time bound, and the parameter array is rebuilt to
        // hold that time second.
        if (since != null) {
            sql += " and fdimensionvalupdatetime >= ?";
            params = new Object[]{config.getLong("id"), Timestamp.valueOf(since)};
        }
        return DB.query(DBRoute.of("aidb"), sql, params, rs -> {
            List<JSONObject> keywords = new ArrayList<>();
            while (rs.next()) {
                // Column 2 is the dimension value and column 3 its aliases. Column 1, the
                // dimension name, goes into the payload.
                String value = rs.getString(2);
                if (isBlank(value)) {
                    continue;
                }
                for (String text : VectorStore.nameAndAliases(value, rs.getString(3))) {
                    keywords.add(keyword(agentId, "dimension", text, value, rs.getString(1)));
                }
            }
            return keywords;
        });
    }

    /** A keyword text of the agent standing for the value (of the dimension, for value recall). */
    private static JSONObject keyword(Long agentId, String type, String text, String value, String dimension) {
        Map<String, Object> payload = new HashMap<>(4);
        payload.put("agentId", String.valueOf(agentId));
        payload.put("type", type);
        payload.put("value", value);
        if (dimension != null) {
            payload.put("dimension", dimension);
        }
        // The dimension is part of the id seed even when null, where it becomes the text null. The
        // seed therefore differs for the same value under another dimension or type.
        return VectorStore.point(VectorStore.pointId(agentId + ":" + type + ":" + dimension + ":" + value, text), text, payload);
    }

    /** Replaces the agent's keywords of one type. */
    private static void replace(Long agentId, String type, List<JSONObject> keywords) {
        // Delete first, then upsert, so the list fully replaces that type. An empty list just
        // clears it.
        VectorStore.delete(VectorStore.KEYWORD, Map.of("agentId", String.valueOf(agentId), "type", type));
        VectorStore.upsert(VectorStore.KEYWORD, keywords);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
