// Stand-in for an embedding service and a vector store (text to vector, store, top-K by similarity); not a real server.
package chatbi.servers.vector;

import chatbi.servers.LoopbackServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Embedding: POST /embeddings {model, input:[texts]} with "Authorization: Bearer {key}" returns
 * {data:[{index, embedding}]}; each text becomes a unit vector of hashed character unigrams and
 * bigrams, so texts sharing characters lie close.
 * Store: POST /collections/{name}/upsert {points:[{id, vector, payload}]},
 * /delete {filter}, /count {filter} and /search {vector, topK, filter} returning
 * {result:[{id, score, payload}]} ordered by cosine similarity. A filter matches points whose
 * payload holds every given key with the given value.
 */
public class VectorServer extends LoopbackServer {
    public static final int DIMENSION = 256;
    private final Map<String, Map<String, JSONObject>> collections = new ConcurrentHashMap<>();

    /** @param apiKey the key the embedding endpoint accepts */
    public VectorServer(String apiKey) {
        server.createContext("/embeddings", ex -> {
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, Map.of("error", "invalid api key"));
                return;
            }
            JSONArray input = JSON.parseObject(body(ex)).getJSONArray("input");
            List<Object> data = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                data.add(Map.of("index", i, "embedding", embed(input.getString(i))));
            }
            reply(ex, 200, Map.of("data", data));
        });
        server.createContext("/collections/", ex -> {
            String[] path = ex.getRequestURI().getPath().split("/");
            if (path.length != 4) {
                reply(ex, 404, Map.of("error", "unknown path"));
                return;
            }
            Map<String, JSONObject> points = collections.computeIfAbsent(path[2], k -> new ConcurrentHashMap<>());
            JSONObject in = JSON.parseObject(body(ex));
            JSONObject filter = in.getJSONObject("filter");
            switch (path[3]) {
                case "upsert":
                    JSONArray add = in.getJSONArray("points");
                    for (int i = 0; i < add.size(); i++) {
                        JSONObject p = add.getJSONObject(i);
                        if (p.getJSONArray("vector").size() != DIMENSION) {
                            reply(ex, 400, Map.of("error", "vector dimension must be " + DIMENSION));
                            return;
                        }
                        points.put(p.getString("id"), p);
                    }
                    reply(ex, 200, Map.of("upserted", add.size()));
                    break;
                case "delete":
                    List<String> gone = matching(points, filter).stream().map(p -> p.getString("id")).collect(Collectors.toList());
                    gone.forEach(points::remove);
                    reply(ex, 200, Map.of("deleted", gone.size()));
                    break;
                case "count":
                    reply(ex, 200, Map.of("count", matching(points, filter).size()));
                    break;
                case "search":
                    float[] q = in.getObject("vector", float[].class);
                    List<Map<String, Object>> hits = matching(points, filter).stream()
                            .map(p -> Map.<String, Object>of("id", p.getString("id"), "score", dot(q, p.getObject("vector", float[].class)),
                                    "payload", p.getJSONObject("payload")))
                            .sorted(Comparator.comparing(h -> -(Float) h.get("score")))
                            .limit(in.getIntValue("topK"))
                            .collect(Collectors.toList());
                    reply(ex, 200, Map.of("result", hits));
                    break;
                default:
                    reply(ex, 404, Map.of("error", "unknown operation " + path[3]));
            }
        });
    }

    /** Puts a point whose vector is the text's embedding (data the store is given, e.g. a photo library). */
    public void seed(String collection, String id, String text, Map<String, Object> payload) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("vector", embed(text));
        p.put("payload", payload);
        collections.computeIfAbsent(collection, k -> new ConcurrentHashMap<>()).put(id, p);
    }

    /** Points of a collection whose payload matches the filter. */
    public List<JSONObject> points(String collection, Map<String, Object> filter) {
        return matching(collections.getOrDefault(collection, Map.of()), filter);
    }

    static float[] embed(String text) {
        float[] v = new float[DIMENSION];
        String t = text.toLowerCase();
        for (int i = 0; i < t.length(); i++) {
            v[Math.floorMod(t.substring(i, i + 1).hashCode(), DIMENSION)] += 1;
            if (i + 1 < t.length()) {
                v[Math.floorMod(t.substring(i, i + 2).hashCode() * 31, DIMENSION)] += 2;
            }
        }
        double norm = 0;
        for (float x : v) {
            norm += x * x;
        }
        for (int i = 0; i < v.length && norm > 0; i++) {
            v[i] /= (float) Math.sqrt(norm);
        }
        return v;
    }

    private static float dot(float[] a, float[] b) {
        float s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    private static List<JSONObject> matching(Map<String, JSONObject> points, Map<String, Object> filter) {
        return points.values().stream().filter(p -> filter == null || filter.entrySet().stream()
                .allMatch(f -> String.valueOf(f.getValue()).equals(p.getJSONObject("payload").getString(f.getKey()))))
                .collect(Collectors.toList());
    }
}
