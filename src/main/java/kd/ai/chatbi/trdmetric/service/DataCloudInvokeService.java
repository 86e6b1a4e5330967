/*
 * Talks to a DataCloud HTTP API. Each public method builds a request path and an optional JSON
 * body, and all of them go through call. call assembles the URL from the domain, adds the gateway
 * headers and the optional access token, and unwraps the data field of a {status, data, message}
 * reply. Every data-warehouse call first runs token, which POSTs the app credentials and account
 * id to /api/auth/token, so each public call makes two requests and buys a fresh token.
 * getDwTablesDimValueForVector reads its credentials from the cbi_datasource and cbi_trd_metric
 * rows instead of taking them from the caller.
 */
package kd.ai.chatbi.trdmetric.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Client of the DataCloud data-warehouse API at the library's domain. auth holds name, domain,
 * appId, appSecret, gatewayAuthConfig (JSON of extra headers) and accountId; the app credentials
 * and the data centre buy an access token, sent as the accessToken header. Every call returns null
 * when the API cannot be reached or refuses.
 */
public class DataCloudInvokeService {
    private static final Log log = LogFactory.getLog(DataCloudInvokeService.class);
    /**
     * One client is shared by all calls. Its 10-second limit covers only connecting; each request
     * carries its own 60-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** JSON array text [{accountId, accountName}] of the data centres the app may use. */
    public static String getAllDatacenters(String domain, JSONObject auth) {
        JSONObject body = new JSONObject();
        body.put("appId", auth.getString("appId"));
        body.put("appSecret", auth.getString("appSecret"));
        // Listing data centres needs no token, and it uses the domain argument rather than the
        // domain in auth.
        Object data = call(domain, auth, null, "/api/datacenters", body);
        return data == null ? null : JSON.toJSONString(data);
    }

    /** {dataspaceList:[{dataspaceId, dataspaceName, tableList:[{tableName, tableAlias}]}]} */
    public static JSONObject getDwTables(JSONObject auth) {
        String token = token(auth);
        return token == null ? null : (JSONObject) call(auth.getString("domain"), auth, token, "/api/dw/tables", null);
    }

    /** {fields:[{name, alias, type}]} of one table of a data space. */
    public static JSONObject getDwTableMeta(JSONObject auth, String dataSpaceName, String tableName) {
        // Both names are form-encoded, so a space becomes + and an & or = inside a name cannot
        // split the query. For example, data space sales 2024 and table t give
        // ?dataspaceName=sales+2024&tableName=t.
        String query = "?dataspaceName=" + URLEncoder.encode(dataSpaceName, StandardCharsets.UTF_8)
                + "&tableName=" + URLEncoder.encode(tableName, StandardCharsets.UTF_8);
        String token = token(auth);
        return token == null ? null : (JSONObject) call(auth.getString("domain"), auth, token, "/api/dw/tables/meta" + query, null);
    }

    /**
     * JSON text {fieldCode:[values]} of the distinct values of the fields, at most top each, in the
     * table of a DataCloud data source (cbi_datasource: trdmetricid, trdindexid = data space,
     * tablename, accountid).
     */
    public static String getDwTablesDimValueForVector(Long dataSourceId, List<String> fieldCodes, Integer top) {
        DynamicObject dataSource = QueryServiceHelper.queryOne("cbi_datasource", "trdmetricid,trdindexid,tablename,accountid",
                new QFilter[]{new QFilter("id", "=", dataSourceId)});
        // A missing data-source row also leaves library null, so an unknown id and a missing
        // library end in the same logged null.
        DynamicObject library = dataSource == null ? null : QueryServiceHelper.queryOne("cbi_trd_metric",
                "name,domain,trdappid,trdappsecret,gatewayauthconfig",
                new QFilter[]{new QFilter("id", "=", dataSource.getLong("trdmetricid"))});
        if (library == null) {
            log.error("DataCloudInvokeService: data source {} has no DataCloud library", dataSourceId);
            return null;
        }
        JSONObject auth = new JSONObject();
        auth.put("name", library.getString("name"));
        auth.put("domain", library.getString("domain"));
        auth.put("appId", library.getString("trdappid"));
        auth.put("appSecret", library.getString("trdappsecret"));
        auth.put("gatewayAuthConfig", library.getString("gatewayauthconfig"));
        // The account id comes from the data source, not from the library, so two data sources of
        // one library can get tokens for different data centres.
        auth.put("accountId", dataSource.getString("accountid"));
        JSONObject body = new JSONObject();
        body.put("dataspaceName", dataSource.getString("trdindexid"));
        body.put("tableName", dataSource.getString("tablename"));
        body.put("fields", fieldCodes);
        body.put("top", top);
        String token = token(auth);
        // A null token skips the dimension-value call. Null data is returned as null rather than
        // as the text null.
        Object data = token == null ? null : call(auth.getString("domain"), auth, token, "/api/dw/tables/dimvalues", body);
        return data == null ? null : JSON.toJSONString(data);
    }

    private static String token(JSONObject auth) {
        JSONObject body = new JSONObject();
        body.put("appId", auth.getString("appId"));
        body.put("appSecret", auth.getString("appSecret"));
        body.put("accountId", auth.getString("accountId"));
        JSONObject data = (JSONObject) call(auth.getString("domain"), auth, null, "/api/auth/token", body);
        // Returns null when the token request fails or its data has no accessToken; every caller
        // then returns null without calling the API.
        return data == null ? null : data.getString("accessToken");
    }

    /** The data of a {status, data, message} answer; a body makes it a POST. */
    private static Object call(String domain, JSONObject auth, String token, String path, Object body) {
        // A missing or blank domain ends the call before any request is made, returning null and
        // logging nothing.
        if (domain == null || domain.isBlank()) {
            return null;
        }
        try {
            // Trailing slashes are dropped from the domain before the path is appended, so a
            // domain ending in host// plus /api/dw/tables gives host/api/dw/tables.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(domain.replaceAll("/+$", "") + path))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json");
            String gateway = auth.getString("gatewayAuthConfig");
            if (gateway != null && !gateway.isBlank()) {
                // Each key of the gateway JSON becomes a header carrying the text of its value.
                // Malformed JSON throws here and lands in the catch below, so the call returns
                // null.
                JSON.parseObject(gateway).forEach((k, v) -> request.header(k, String.valueOf(v)));
            }
            if (token != null) {
                request.header("accessToken", token);
            }
            // A request with a body is a POST that carries the body as JSON text; a request
            // without one is a GET with an empty body.
            request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)));
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any HTTP status other than 200, or a reply whose status field is not true, is logged
            // with the HTTP status and body and yields null. getBooleanValue treats a missing
            // status as false.
            JSONObject result = response.statusCode() == 200 ? JSON.parseObject(response.body()) : null;
            if (result == null || !result.getBooleanValue("status")) {
                log.error("DataCloud {} failed, status {}: {}", path, response.statusCode(), response.body());
                return null;
            }
            return result.get("data");
        } catch (Exception e) {
            log.error("DataCloud {} failed", path, e);
            return null;
        }
    }
}
