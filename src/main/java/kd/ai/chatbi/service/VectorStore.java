/*
 * Wraps two HTTP JSON services: an embedding service whose settings come from the gai_cbi_config
 * row, and a vector store whose base URL is a tenant property. Callers build points with pointId
 * and point. upsert then embeds and sends them in batches, while delete, count and search post a
 * filter or query vector to the store's collections/{collection}/{operation} path. Every call goes
 * through post, which adds a bearer header when auth is set. post also turns non-200 replies, I/O
 * failures and interrupts into KDBizException. Embedding settings are cached through CacheUtils so
 * the config row is not read on every call.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.utils.CacheUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The embedding service named by gai_cbi_config and the vector store named by the tenant property
 * ai.vdb.default, as RecallProxyService and SearchService use them. A point is
 * {id, text, payload}; its vector is the text's embedding.
 */
final class VectorStore {
    static final String KEYWORD = "chatbi_keyword";
    static final String KNOWLEDGE = "chatbi_knowledge";
    static final String PHOTO = "chatbi_photo";
    /**
     * Points per embedding and upsert request; 250 points make three rounds of 100, 100 and 50.
     */
    private static final int BATCH = 100;
    /**
     * One shared client; the 10-second limit covers connecting only, and each request sets its own
     * 60-second timeout in post.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private VectorStore() {
    }

    /** The name, then each alias of the list (separated by "，" or ","), trimmed; blank aliases are left out. */
    static List<String> nameAndAliases(String name, String aliases) {
        // List.of rejects null, so name must be set; for example, name "Sales" with aliases "
        // revenue ,，income" gives [Sales, revenue, income], and the empty piece between the two
        // separators is dropped.
        List<String> texts = new ArrayList<>(List.of(name));
        for (String alias : aliases == null ? new String[0] : aliases.split("[，,]")) {
            if (!alias.isBlank()) {
                texts.add(alias.trim());
            }
        }
        return texts;
    }

    /** A point id that stays the same for the same owner key and text, so rewriting replaces. */
    static String pointId(String key, String text) {
        // nameUUIDFromBytes derives the UUID from the UTF-8 bytes of the text, so the same key and
        // text always give the same id.
        return key + ":" + UUID.nameUUIDFromBytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static JSONObject point(String id, String text, Map<String, Object> payload) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("text", text);
        // The text is also copied into the payload so search hits carry it back, and it overrides
        // any text key the payload already had.
        JSONObject meta = new JSONObject(payload);
        meta.put("text", text);
        p.put("payload", meta);
        return p;
    }

    static void upsert(String collection, List<JSONObject> points) {
        // Each batch is a sublist view; embed returns one vector per text in input order, which
        // keeps vectors.get(i) aligned with batch.get(i).
        for (int from = 0; from < points.size(); from += BATCH) {
            List<JSONObject> batch = points.subList(from, Math.min(points.size(), from + BATCH));
            List<float[]> vectors = embed(batch.stream().map(p -> p.getString("text")).collect(java.util.stream.Collectors.toList()));
            JSONArray out = new JSONArray();
            for (int i = 0; i < batch.size(); i++) {
                JSONObject p = new JSONObject();
                p.put("id", batch.get(i).getString("id"));
                p.put("vector", vectors.get(i));
                p.put("payload", batch.get(i).getJSONObject("payload"));
                out.add(p);
            }
            // Only id, vector and payload reach the store; the top-level text was used only to
            // compute the vector.
            store(collection, "upsert", Map.of("points", out));
        }
    }

    static int delete(String collection, Map<String, Object> filter) {
        // The reply's deleted field is read with getIntValue, which gives 0 when the field is
        // absent.
        return store(collection, "delete", Map.of("filter", filter)).getIntValue("deleted");
    }

    static long count(String collection, Map<String, Object> filter) {
        return store(collection, "count", Map.of("filter", filter)).getLongValue("count");
    }

    /** Hits {id, score, payload}, best first. */
    static JSONArray search(String collection, String text, int topK, Map<String, Object> filter) {
        // The query text is embedded on its own; Map.of rejects null values, so filter must be
        // non-null, and hits are read from the reply's result array.
        return store(collection, "search", Map.of("vector", embed(List.of(text)).get(0), "topK", topK, "filter", filter))
                .getJSONArray("result");
    }

    private static JSONObject store(String collection, String operation, Object body) {
        String base = SystemPropertyUtils.getPropertyByTenant("ai.vdb.default");
        // Fails before any request when the property is unset or blank.
        if (base == null || base.isBlank()) {
            throw new KDBizException("未配置向量库(ai.vdb.default)");
        }
        // Trailing slashes are stripped first, so a base ending in "x/" gives
        // "x/collections/chatbi_keyword/search" rather than a doubled slash.
        return post(base.replaceAll("/+$", "") + "/collections/" + collection + "/" + operation, null, body);
    }

    private static List<float[]> embed(List<String> texts) {
        JSONObject config = embeddingConfig();
        // Only the model named by EmbeddingModel.CHATBI_EMBEDDING is accepted; any other
        // indexservice value fails before anything is sent.
        if (!EmbeddingModel.CHATBI_EMBEDDING.getModelName().equals(config.getString("indexservice"))) {
            throw new KDBizException("不支持的向量模型：" + config.getString("indexservice"));
        }
        JSONObject response = post(config.getString("url"), config.getString("auth"),
                Map.of("model", config.getString("model"), "input", texts));
        JSONArray data = response.getJSONArray("data");
        // Each returned item is placed by its own index field, so a reply in any order still lines
        // up with the input texts.
        float[][] vectors = new float[texts.size()][];
        for (int i = 0; i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            vectors[item.getIntValue("index")] = item.getObject("embedding", float[].class);
        }
        return List.of(vectors);
    }

    /** The config row's indexservice, url, model and auth, cached under gai_cbi/indexservice. */
    private static JSONObject embeddingConfig() {
        // The cached JSON is used first; the config table is queried only on a miss, and the four
        // settings are then cached under the same key.
        String cached = CacheUtils.get("gai_cbi", "indexservice");
        if (cached != null) {
            return JSON.parseObject(cached);
        }
        // No filter is given, so the first config row found is the one used.
        DynamicObject row = QueryServiceHelper.queryOne("gai_cbi_config", "indexservice,url,model,auth", new QFilter[0]);
        if (row == null || row.getString("indexservice") == null || row.getString("indexservice").isBlank()) {
            throw new KDBizException("未配置向量模型");
        }
        JSONObject config = new JSONObject();
        for (String key : new String[]{"indexservice", "url", "model", "auth"}) {
            config.put(key, row.getString(key));
        }
        CacheUtils.set("gai_cbi", "indexservice", config.toJSONString(), 3600);
        return config;
    }

    private static JSONObject post(String url, String auth, Object body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)));
        if (auth != null && !auth.isBlank()) {
            // A value that already starts with "Bearer " is sent as is; otherwise the prefix is
            // added.
            request.header("Authorization", auth.startsWith("Bearer ") ? auth : "Bearer " + auth);
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, other 2xx codes included, is a failure, and the message
            // carries the status and body.
            if (response.statusCode() != 200) {
                throw new KDBizException("向量服务调用失败(" + response.statusCode() + ")：" + response.body());
            }
            return JSON.parseObject(response.body());
        } catch (java.io.IOException e) {
            throw new KDBizException("向量服务连接失败：" + url + " (" + e + ")");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into a business exception,
            // so code further up can still see it.
            Thread.currentThread().interrupt();
            throw new KDBizException("向量服务调用中断：" + url);
        }
    }
}
