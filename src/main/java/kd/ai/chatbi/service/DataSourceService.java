/*
 * Reads field metadata of a data source so callers can tell metrics from dimensions. The record of
 * form cbi_datasource is loaded and its fieldmeta entries are filtered by their indextype value.
 * Each kept entry becomes a small string map keyed by its field code. Separately, distinct display
 * names for one field are queried straight from the meta table over the aidb route.
 */
package kd.ai.chatbi.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 数据源Service
 */
public class DataSourceService {

    private static final Log logger = LogFactory.getLog(DataSourceService.class);

    public Map<String, Map<String, String>> queryAllDimension(Long sourceId) {
        return queryAllMetricOrDimension(sourceId,"DIMENSION");
    }

    public Map<String, Map<String, String>> queryAllMetric(Long sourceId) {
        return queryAllMetricOrDimension(sourceId,"METRIC");
    }

    /**
     * A null or empty type turns the filter off and returns every entry. Otherwise only entries
     * whose indextype exactly equals type are kept, so "DIMENSION" and "METRIC" split the same
     * list. Entries that share a fieldcode collapse to the last one seen.
     */
    public Map<String, Map<String, String>> queryAllMetricOrDimension(Long sourceId, String type){
        DynamicObject load = BusinessDataServiceHelper.loadSingle(sourceId, "cbi_datasource");
        DynamicObjectCollection fieldMetas = load.getDynamicObjectCollection("fieldmeta");
        Map<String, Map<String, String>>  fieldMetaOldMap = new HashMap<>(16);
        for (DynamicObject dynamic : fieldMetas) {
            if (StringUtils.isNotEmpty(type)){
                if (type.equals(dynamic.getString("indextype"))) {
                    setMetricOrDimension(fieldMetaOldMap, dynamic);
                }
            }else {
                setMetricOrDimension(fieldMetaOldMap, dynamic);
            }
        }
        return fieldMetaOldMap;
    }

    /**
     * Each map holds code, fieldcode, fieldtype, indextype and displayname as strings. It replaces
     * any earlier map stored under the same fieldcode.
     */
    private static void setMetricOrDimension(Map<String, Map<String, String>> fieldMetaOldMap, DynamicObject dynamic) {
        Map<String,String> field = new HashMap<>(16);
        field.put("code", dynamic.getString("code"));
        field.put("fieldcode", dynamic.getString("fieldcode"));
        field.put("fieldtype",dynamic.getString("fieldtype"));
        field.put("indextype",dynamic.getString("indextype"));
        field.put("displayname",dynamic.getString("displayname"));
        fieldMetaOldMap.put(dynamic.getString("fieldcode"), field);
    }

    public List<Object> queryAllDimensionValue(Long sourceId, int topN) {
        DynamicObject load = BusinessDataServiceHelper.loadSingle(sourceId, "cbi_datasource");
        load.getDynamicObjectCollection("fieldmeta");
        return null;
    }

    /**
     * Yields the distinct display names recorded for this source id and field code. The list is
     * empty, not null, when no row matches.
     */
    public List<String> queryUniqueDimensionValues(long sourceId, String fieldName) {
        String sql = "select distinct fdisplayname from t_cbi_datasource_meta where fid = ? and ffieldcode = ?";
        return DB.query(DBRoute.of("aidb"), sql,new Object[]{sourceId,fieldName},(ResultSet resultSet)->{
           List<String> result = new ArrayList<>(16);
            while (resultSet.next()){
                result.add(resultSet.getString("fdisplayname"));
            }
           return result;
        });

    }
}
