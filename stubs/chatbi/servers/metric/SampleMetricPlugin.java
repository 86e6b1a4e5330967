// Stand-in for a customer-written third-party metric plug-in (the class a cbi_trd_metric row names in implclass); not real customer code.
package chatbi.servers.metric;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.chatbi.sdk.trdmetric.vo.MutilQueryDimValueParamVo;

/**
 * A metric platform held in memory: define gives it a library's model (MetricModel or
 * TrdMultiMetric JSON) and the rows of a table. getMetricModel(number) returns the model;
 * getDimEnumValueForVector(param) the distinct values of a dimension field of a table, at most
 * size, as {status, data:{data:[...]}}.
 */
public class SampleMetricPlugin {
    private static final Map<String, JSONObject> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> TABLES = new ConcurrentHashMap<>();

    public static void defineModel(String number, JSONObject model) {
        MODELS.put(number, model);
    }

    public static void defineTable(String tableName, List<JSONObject> rows) {
        TABLES.put(tableName, rows);
    }

    public String getMetricModel(String number) {
        JSONObject model = MODELS.get(number);
        return model == null ? null : model.toJSONString();
    }

    public Map<String, Object> getDimEnumValueForVector(MutilQueryDimValueParamVo param) {
        List<JSONObject> rows = TABLES.get(param.getTableName());
        if (rows == null) {
            return Map.of("status", false, "message", "unknown table " + param.getTableName());
        }
        List<Object> values = rows.stream().map(r -> r.get(param.getDimensionField())).filter(Objects::nonNull).distinct()
                .limit(param.getSize() == null ? Long.MAX_VALUE : param.getSize()).collect(Collectors.toList());
        return Map.of("status", true, "data", Map.of("data", values));
    }
}
