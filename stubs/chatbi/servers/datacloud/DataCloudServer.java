// Stand-in for the DataCloud data-warehouse API (data centres, data spaces, tables, fields, dimension values); not a real server.
package chatbi.servers.datacloud;

import chatbi.servers.LoopbackServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Answers {status, data, message} from the warehouse it is given.
 * POST /api/datacenters {appId, appSecret}: the data centres [{accountId, accountName}].
 * POST /api/auth/token {appId, appSecret, accountId}: a fresh token for a known data centre.
 * With header accessToken: GET /api/dw/tables (the data spaces and their tables),
 * GET /api/dw/tables/meta?dataspaceName=&tableName= (the table's fields), and
 * POST /api/dw/tables/dimvalues {dataspaceName, tableName, fields, top} (distinct values per field).
 */
public class DataCloudServer extends LoopbackServer {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /**
     * @param appSecrets  app id to secret
     * @param datacenters account id to data centre name
     * @param warehouse   per account id: {dataspaceList:[{dataspaceId, dataspaceName, tableList:[{tableName,
     *                    tableAlias, fields:[{name, alias, type}], rows:[{field: value}]}]}]}
     */
    public DataCloudServer(Map<String, String> appSecrets, Map<String, String> datacenters, Map<String, JSONObject> warehouse) {
        server.createContext("/api/datacenters", ex -> {
            JSONObject in = JSON.parseObject(body(ex));
            if (!Objects.equals(appSecrets.get(in.getString("appId")), in.getString("appSecret"))) {
                reply(ex, 401, Map.of("status", false, "message", "invalid app"));
                return;
            }
            reply(ex, 200, Map.of("status", true, "data", datacenters.entrySet().stream()
                    .map(e -> Map.of("accountId", e.getKey(), "accountName", e.getValue())).collect(Collectors.toList())));
        });
        server.createContext("/api/auth/token", ex -> {
            JSONObject in = JSON.parseObject(body(ex));
            String secret = appSecrets.get(in.getString("appId"));
            if (secret == null || !secret.equals(in.getString("appSecret")) || !datacenters.containsKey(in.getString("accountId"))) {
                reply(ex, 401, Map.of("status", false, "message", "invalid app or data centre"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, in.getString("accountId"));
            reply(ex, 200, Map.of("status", true, "data", Map.of("accessToken", token)));
        });
        server.createContext("/api/dw/tables", ex -> {
            String account = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
            if (account == null) {
                reply(ex, 401, Map.of("status", false, "message", "invalid token"));
                return;
            }
            JSONArray spaces = warehouse.getOrDefault(account, new JSONObject()).getJSONArray("dataspaceList");
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api/dw/tables")) {
                JSONArray out = new JSONArray();
                for (Object s : spaces == null ? new JSONArray() : spaces) {
                    JSONObject space = (JSONObject) s;
                    out.add(Map.of("dataspaceId", space.getString("dataspaceId"), "dataspaceName", space.getString("dataspaceName"),
                            "tableList", space.getJSONArray("tableList").stream().map(t -> Map.of("tableName", ((JSONObject) t).getString("tableName"),
                                    "tableAlias", ((JSONObject) t).getString("tableAlias"))).collect(Collectors.toList())));
                }
                reply(ex, 200, Map.of("status", true, "data", Map.of("dataspaceList", out)));
                return;
            }
            Map<String, String> query = new LinkedHashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
                query.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
            }
            JSONObject in = path.endsWith("/dimvalues") ? JSON.parseObject(body(ex)) : new JSONObject(new LinkedHashMap<>(query));
            JSONObject table = spaces == null ? null : spaces.stream().map(s -> (JSONObject) s)
                    .filter(s -> s.getString("dataspaceName").equals(in.getString("dataspaceName")))
                    .flatMap(s -> s.getJSONArray("tableList").stream().map(t -> (JSONObject) t))
                    .filter(t -> t.getString("tableName").equals(in.getString("tableName"))).findFirst().orElse(null);
            if (table == null) {
                reply(ex, 404, Map.of("status", false, "message", "no such table"));
            } else if (path.endsWith("/meta")) {
                reply(ex, 200, Map.of("status", true, "data", Map.of("fields", table.getJSONArray("fields"))));
            } else if (path.endsWith("/dimvalues")) {
                int top = in.getInteger("top") == null ? Integer.MAX_VALUE : in.getIntValue("top");
                List<JSONObject> rows = table.getJSONArray("rows").toJavaList(JSONObject.class);
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : in.getJSONArray("fields").toJavaList(String.class)) {
                    values.put(field, rows.stream().map(r -> r.get(field)).filter(Objects::nonNull).distinct().limit(top)
                            .collect(Collectors.toList()));
                }
                reply(ex, 200, Map.of("status", true, "data", values));
            } else {
                reply(ex, 404, Map.of("status", false, "message", "unknown path"));
            }
        });
    }
}
