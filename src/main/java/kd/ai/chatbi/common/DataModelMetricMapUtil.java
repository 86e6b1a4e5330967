/*
 * Recalls, counts or checks the distinct values of one dimension field of a data set, and resolves
 * a data model's metric map and its dimension entries. Each public entry point loads the data set
 * record by id from cache, reads its sourcetype and hands off to a helper for that type.
 * Local-file and external-database types run SQL against a table through a DB route.
 * Business-object types query an ORM data set after a privacy check, and SaaS indicator types
 * either map the field to a base-data form and reuse that path or call a remote service. Every
 * helper takes a one-element list of name/value meta maps and returns a map from name to values,
 * which the entry point unwraps by the field code.
 */
package kd.ai.chatbi.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.sql.ResultSetMetaData;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.MetricMapEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.sdk.trdmetric.vo.MutilQueryDimValueParamVo;
import kd.ai.chatbi.sdk.trdmetric.vo.MutilQueryDimValueResultVo;
import kd.ai.chatbi.trdmetric.service.DataCloudInvokeService;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public class DataModelMetricMapUtil {
    private static final Log logger = LogFactory.getLog(DataModelMetricMapUtil.class);
    /**
     * Form from which each data set record is loaded by id; its sourcetype, tablename, dbconfigid,
     * sourcetypetag, trdindexid and fieldmeta fields drive the dispatch below.
     */
    private static final String DATASET_FORM = "cbi_datasource";
    // 数据集类型：本地文件
    private static final String LOCAL_FILE = "2";
    // 数据集类型：业务实体
    private static final String BUSINESS_OBJECT = "4";
    // SaaS指标库
    private static final String SAAS_INDICATOR = "6";
    // SaaS指标库字段信息子单据体
    private static final String FIELD_META_ENTRY = "fieldmeta";
    // 基础数据字段：基础数据标识
    private static final String BASE_DATA_FORM_ID = "bdformid";
    // 基础数据字段：字段标识
    private static final String BD_FIELD_ID = "bdfieldcode";

    /**
     * Form holding value mappings per data set; queryMappedDimensionValue reads the entryentity
     * rows of the record whose datasourceid matches to replace raw values.
     */
    private static final String CBI_DSVALUE_MAPPING = "cbi_dsvalue_mapping";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Form of database configurations; a record loaded from it by id is turned into a DBRoute by
     * DBSourceService.
     */
    private static final String CHATBI_DBCONFIG_BASE = "chatbi_dbconfig_base";

    /**
     * sourcetype code that routes to the external-database helpers, which query through a route
     * built from the data set's dbconfigid rather than the default route.
     */
    private static final String DATABASE = "5";

    /**
     * Form loaded by id in queryDimensionsByDataModelId so its dimension entry collection is
     * available.
     */
    private static final String METRIC_MAP = "cbi_datamodel_metricmap";

    /**
     * Config key read on every business-object recall; the value is parsed with Integer.parseInt,
     * so a non-numeric setting throws before any query runs.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT = "max_recall_single_dimension_values_count";
    /**
     * Default cap used when the config has no value: at most 100000 distinct values per field when
     * no top is passed.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF = "100000";

    /**
     * Light query that reads only the id column of the metric-map record whose data-model field
     * equals the given id.
     */
    public static long queryMetricMapIdByDataModelId(long dataModelId) {
        QFilter qFilter = new QFilter(MetricMapEnum.DATA_MODEL.getKey(), "=", dataModelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cbi_datamodel_metricmap", "id", new QFilter[] { qFilter });
        return dynamicObject.getLong("id");
    }
    /**
     * 获取模型对应的维度
     * @param dataModelId
     * @return
     */
    public static DynamicObjectCollection queryDimensionsByDataModelId(long dataModelId) {
        // 先查询初主数据，再拿到子单据

        long metricMapId = queryMetricMapIdByDataModelId(dataModelId);
        // A full load is needed here because the light query returns only the id, not the entry
        // collections.
        DynamicObject metricMap = BusinessDataServiceHelper.loadSingle(metricMapId, METRIC_MAP);
        return metricMap.getDynamicObjectCollection(MetricMapEnum.DIMENSION_ENTITY.getKey());
    }

    /**
     * Returns the entry id of the dimension row joining the given data set and field under the
     * given metric map, with all three values bound as parameters; only the first row is read, and
     * 0 means no row matched.
     */
    public static long queryDimensionEntryIdByDimension(long datasourceId, String field, long metricMapId) {
        // sql构建
        String sql = "select fentryid from t_cbi_dimension_bill where fjoindataset = ? and fdimensionkey = ? and fid = ?";
        // 执行sql
        return DB.query(CBIConstant.DB_ROUTE, sql,
            new Object[] { datasourceId, field, metricMapId },
            resultSet -> {
                // 得到结果集
                if (resultSet.next()) {
                    return resultSet.getLong("fentryid");
                } else {
                    return 0L;
                }
            });
    }

    /**
     * Recalls all values (no top) and replaces each one through the data set's value mapping for
     * this field, keeping the recalled order.
     */
    public static List<String> queryMappedDimensionValue(Long datasource, String fieldCode) {
        List<String> rawDimensionValue = queryDimensionValue(datasource, fieldCode, null);
        if (rawDimensionValue == null) {
            return Collections.emptyList();
        }
        QFilter qf = new QFilter("datasourceid", "=", datasource);
        DynamicObject dsMapping = BusinessDataServiceHelper.loadSingleFromCache(CBI_DSVALUE_MAPPING, new QFilter[]{qf});
        // With no mapping record, or no entry rows below, the raw values are returned unchanged.
        if (dsMapping == null) {
            return rawDimensionValue;
        }
        DynamicObjectCollection mappingEntry = dsMapping.getDynamicObjectCollection(ENTRY_ENTITY);
        if (mappingEntry == null || mappingEntry.isEmpty()) {
            return rawDimensionValue;
        }
        // Only rows for this field are used, and on a repeated original value the first row wins;
        // e.g. rows A->X and A->Y give A->X, so raw [A, B] becomes [X, B].
        Map<String, String> mappingMap = mappingEntry.stream().filter(dynamicObject -> fieldCode.equals(dynamicObject.getString("dimensionfieldcode")))
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString("originalvalue"), dynamicObject.getString("mappingvalue")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (v1, v2) -> v1));

        // Values with no mapping pass through as themselves.
        return rawDimensionValue.stream()
                .map(value -> mappingMap.getOrDefault(value, value))
                .collect(Collectors.toList());
    }

    /**
     * 统计唯一维度值个数
     * @param datasource    数据集
     * @param field         维度值code
     * @return
     */
    public static int countDimensionValue(Long datasource, String field) {
        // Id 0 returns 0 at once without loading the data set.
        if (datasource == 0L) {
            return 0;
        }
        int result = 0;
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(datasource, DATASET_FORM);
        // Name and value are both the field code, so the key the helpers return under equals the
        // column being queried.
        Map<String, String> meta = new HashMap<>(2);
        meta.put("name", field);
        meta.put("value", field);
        List<Map<String, String>> dataSetMeta = Collections.singletonList(meta);
        String sourceType = dataSet.getString("sourcetype");
        // Only three source types are counted; every other sourcetype, including the SaaS
        // indicator type, falls to default and yields 0.
        switch (sourceType) {
            case LOCAL_FILE:
                result = countLocalFileDataSetValue(dataSetMeta, dataSet);
                break;
            case BUSINESS_OBJECT:
                result = countBusinessObjectDataSetValue(dataSetMeta, dataSet);
                break;
            case DATABASE:
                result = countDatabaseDataSetValue(dataSetMeta, dataSet);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 查询数据集维度值
     * @param datasource    数据集
     * @param field         维度code
     * @return 维度值集合
     */
    public static List<String> queryDimensionValue(Long datasource, String field, Integer top) {
        // Delegates the recall and turns each value into a String: nulls are dropped and
        // non-String values use toString, e.g. Integer 42 becomes "42".
        List<Object> dimensionsObj = queryDimensionToObjectValue(datasource, field, top);
        List<String> dimensions = new ArrayList<>(16);
        for (Object obj : dimensionsObj ) {
            if (obj instanceof String) {
                dimensions.add((String) obj);
            } else if (obj != null) {
                dimensions.add(obj.toString());
            }
        }
        return dimensions;
    }

    public static List<Object> queryDimensionToObjectValue(Long datasource, String field, Integer top) {
        // Id 0 and an id with no data set record both give an empty list without querying.
        if (datasource == 0L) {
            return new ArrayList<>(16);
        }
        Map<String, List<Object>> result = new HashMap<>(8);
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(datasource, DATASET_FORM);
        if (null == dataSet) {
            return new ArrayList<>(16);
        }
        Map<String, String> meta = new HashMap<>(2);
        meta.put("name", field);
        meta.put("value", field);
        List<Map<String, String>> dataSetMeta = Collections.singletonList(meta);
        String sourceType = dataSet.getString("sourcetype");
        String sourceSubType = dataSet.getString("sourcetypetag");
        switch (sourceType) {
            case LOCAL_FILE:
                result = queryLocalFileDataSetValue(dataSetMeta, dataSet.getString("tablename"), top);
                break;
            case BUSINESS_OBJECT:
                result = queryBusinessObjectDataSetValue(dataSetMeta, dataSet.getString("tablename"), top);
                break;
            case DATABASE:
                // The dbconfigid reference must be present for this type; only its id is passed,
                // and the helper reloads the config from cache.
                DynamicObject dbConfig = dataSet.getDynamicObject("dbconfigid");
                final long dbConfigId = dbConfig.getLong("id");
                result = queryDatabaseDataSetValue(dataSetMeta, dataSet.getString("tablename"), dbConfigId, top);
                break;
            case SAAS_INDICATOR:
                // For the multi-index subtype the remote call needs the indicator table id, so it
                // is put into the shared meta map under tableName before the call, and the break
                // inside the if skips the fieldmeta path.
                if ("saasMultiIndex".equalsIgnoreCase(sourceSubType)) {
                    meta.put("tableName", dataSet.getString("trdindexid"));
                    result = querySaaSMutilIndicatorDataSetValue(datasource, dataSetMeta, top);
                    break;
                }
                // Other SaaS indicator data sets resolve the field through their fieldmeta entry
                // rows.
                DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(FIELD_META_ENTRY);
                result = querySaaSIndicatorDataSetValue(dataSetMeta, fieldMeta, top);
                break;
            case "8":
                result = queryDataCloudDataSetValue(datasource, dataSetMeta, top);
                break;
            default:
                break;
        }
        // A null or empty map yields a new empty list; otherwise the list stored under the field
        // code, which every helper used as its key.
        return result == null || result.size() == 0 ? new ArrayList<>(16) : result.get(field);
    }

    /**
     * 查询本地文件类型的数据集维度值
     * @param dataSetMeta   数据集字段元数据
     * @param tableName     数据集表名
     * @return
     */
    private static Map<String, List<Object>> queryLocalFileDataSetValue(List<Map<String, String>> dataSetMeta, String tableName, Integer top) {
        // This empty map is what is returned when the query throws, because the exception is
        // logged and not rethrown; that includes the unknown-field error from checkColumnExists.
        Map<String, List<Object>> result = new HashMap<>(8);
        try {
            result = dataSetMeta.stream().map(map -> {
                String value = map.get("value");
                String name = map.get("name");
                // Local-file tables live behind the default route CBIConstant.DB_ROUTE.
                List<Object> list = queryByDatabase(tableName, value, CBIConstant.DB_ROUTE, top);
                return new AbstractMap.SimpleEntry<>(name, list);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            logger.error("查询数据集异常_本地文件查询失败,queryLocalFileDataSetValue", e);
        }
        return result;
    }

    /**
     * 统计本地文件类型的数据集维度值个数
     * @param dataSetMeta   数据集字段元数据
     * @param dataSetObj    数据集对象
     * @return
     */
    private static int countLocalFileDataSetValue(List<Map<String, String>> dataSetMeta, DynamicObject dataSetObj) {
        String tableName = dataSetObj.getString("tablename");
        if (dataSetMeta == null || dataSetMeta.size() == 0) {
            return 0;
        }
        Map<String, String> dataSourceMeta = dataSetMeta.get(0);
        return countByDatabase(tableName, dataSourceMeta.get("value"), CBIConstant.DB_ROUTE);
    }

    /**
     * 查询数据集维度值
     * @param tableName 数据集表名
     * @param dimension 维度值字段
     * @param dbRoute   数据库路由
     * @return
     */
    private static List<Object> queryByDatabase(String tableName, String dimension,
                                                DBRoute dbRoute, Integer top) {
        // The column is checked first so an unknown field fails with KDBizException before the
        // select runs.
        checkColumnExists(tableName, dimension, dbRoute);
        String sql;
        // With top 10 and field region the query reads: select distinct top 10 region from the
        // table where region is not null; with null top there is no row limit.
        if (top != null) {
            sql = String.format("select distinct top %s %s from %s where %s is not null", String.valueOf(top),
                dimension, tableName, dimension);
        } else {
            sql = String.format("select distinct %s from %s where %s is not null", dimension, tableName, dimension);
        }
        return DB.query(dbRoute, sql, resultSet -> {
            List<Object> result = new ArrayList<>(8);
            while (resultSet.next()) {
                // getObject keeps the driver's value type; conversion to String happens later in
                // queryDimensionValue.
                result.add(resultSet.getObject(dimension));
            }
            return result;
        });
    }

    /**
     * 统计数量
     * @param tableName
     * @param dimension
     * @param dbRoute
     * @return
     */
    private static int countByDatabase(String tableName, String dimension, DBRoute dbRoute) {
        checkColumnExists(tableName, dimension, dbRoute);
        // count(distinct) ignores nulls, so this counts the distinct non-null values over the
        // whole table with no cap.
        String sql = "select count(distinct " + dimension + ") as total from " + tableName;
        return DB.query(dbRoute, sql, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt("total");
            }
            return 0;
        });
    }

    /**
     * Runs a query that can return no rows (where 1 = 0) only to read the column labels, compared
     * case-insensitively, e.g. field Region matches label REGION; throws KDBizException when no
     * label matches.
     */
    private static void checkColumnExists(String tableName, String column, DBRoute dbRoute) {
        String sql = "select * from " + tableName + " where 1 = 0";
        Boolean exists = DB.query(dbRoute, sql, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                if (metaData.getColumnLabel(i).equalsIgnoreCase(column)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
        // Boolean.TRUE.equals treats a null result from DB.query as not found.
        if (!Boolean.TRUE.equals(exists)) {
            throw new KDBizException("Unknown dimension field : " + column);
        }
    }

    private static Map<String, List<Object>> queryDataCloudDataSetValue(Long dataSourceId, List<Map<String, String>> dataSetMeta, Integer top) {
        // Only the first meta entry is used, and its code is sent as a one-element list together
        // with top.
        String code = dataSetMeta.get(0).get("value");
        String data = DataCloudInvokeService.getDwTablesDimValueForVector(dataSourceId, Lists.newArrayList(code), top);
        // A blank response gives an empty map, else the JSON is read as name to values; the caller
        // looks up the field code, so values come back only if the response keys equal that code.
        return StringUtils.isNotBlank(data) ?
                JSONUtil.readValue(data, new TypeReference<Map<String, List<Object>>>() {
                }) :
                new HashMap<>(1);
    }

    private static Map<String, List<Object>> querySaaSMutilIndicatorDataSetValue(Long dataSourceId, List<Map<String, String>> dataSetMeta, Integer top) {
        MutilQueryDimValueParamVo mutilQueryDimValueParamVo = new MutilQueryDimValueParamVo();
        // top is passed through as the size, including when it is null.
        mutilQueryDimValueParamVo.setSize(top);
        mutilQueryDimValueParamVo.setTableName(dataSetMeta.get(0).get("tableName"));
        mutilQueryDimValueParamVo.setDimensionField(dataSetMeta.get(0).get("value"));
        // The service is called with the data set id as a string and the method name
        // getDimEnumValueForVector.
        String data = TrdMetricInvokeService.invoke(String.valueOf(dataSourceId), "getDimEnumValueForVector", mutilQueryDimValueParamVo);
        MutilQueryDimValueResultVo result =
                StringUtils.isNotBlank(data) ?
                        JSONUtil.readValue(data, new TypeReference<MutilQueryDimValueResultVo>() {
                        }) :
                        null;
        // Values are used only when the response parsed and its status is true; a blank response
        // or a false status gives an empty map. The result is keyed by the dimension field, which
        // equals the caller's field code.
        if (result != null && result.getStatus()) {
            return MapUtils.of(mutilQueryDimValueParamVo.getDimensionField(), result.getData().getData());
        } else {
            return new HashMap<>(1);
        }
    }

    /**
     * 查询SaaS指数库数据集维度值
     * @param dataSetMeta   数据集字段元数据
     * @param fieldMeta     SaaS指标字段信息
     * @return
     */
    private static Map<String, List<Object>> querySaaSIndicatorDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                DynamicObjectCollection fieldMeta, Integer top) {
        Map<String, String> meta = dataSetMeta.get(0);
        // Missing fieldmeta or meta gives an empty map, so the caller returns an empty list.
        if (fieldMeta == null || meta == null){
            return Collections.emptyMap();
        }
        String code = meta.get("value");
        String name = meta.get("name");
        // Matches the fieldmeta row whose code equals the field code; the first match wins.
        Optional<DynamicObject> baseDataOption = fieldMeta.stream()
                .filter(field -> field.getString("code").equals(code))
                .findFirst();
        if (!baseDataOption.isPresent()){
            return Collections.emptyMap();
        }
        DynamicObject baseData = baseDataOption.get();
        // Values exist here only for fields backed by base data: both bdfieldcode and bdformid
        // must be non-blank. The recall then runs on the base-data form selecting bdfieldcode, but
        // under the original name so the caller finds the list by its field code.
        if (!StringUtils.isBlank(baseData.getString(BD_FIELD_ID)) && !StringUtils.isBlank(baseData.getString(BASE_DATA_FORM_ID))) {
            Map<String, String> newMeta = Stream.of(
                            new AbstractMap.SimpleEntry<>("name", name),
                            new AbstractMap.SimpleEntry<>("value", baseData.getString(BD_FIELD_ID)))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            return queryBusinessObjectDataSetValue(Collections.singletonList(newMeta), baseData.getString(BASE_DATA_FORM_ID), top);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 查询业务实体类型的数据集维度值
     * @param dataSetMeta   数据集字段元数据
     * @param tableName     表名
     * @return
     */
    private static Map<String, List<Object>> queryBusinessObjectDataSetValue(List<Map<String, String>> dataSetMeta, String tableName, Integer top) {
        Map<String, List<Object>> result = new HashMap<>(16);
        // The cap is read once per call, outside the try, so a parse failure reaches the caller
        // instead of being logged.
        int maxSingle = Integer.parseInt(ChatBiConfig.getConfigValue(MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT, MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        try {
            result = dataSetMeta.stream().map(map -> {
                String dimension = map.get("value");
                String name = map.get("name");
                // Each field is checked against the entity in the current language; a desensitized
                // field aborts the recall with PRIVACY_FIELDS_NOT_SUPPORTED.
                boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(
                    tableName, dimension, Lang.get().toString(), "FORM", null);
                if (isDesensitize) {
                    throw new KDBizException(new ErrorCode(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode(),
                        String.format("不支持隐私字段【%s】", name)));
                }
                QFilter qFilter = new QFilter(dimension, "is not null", null);
                DataSet finish = null;
                // Exactly one limit applies: top when given, e.g. top 20 gives at most 20 distinct
                // values, otherwise maxSingle (100000 by default).
                if (top != null) {
                    finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData",
                        tableName, dimension, new QFilter[]{qFilter}, null).distinct().top(top);
                } else {
                    finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData",
                        tableName, dimension, new QFilter[]{qFilter}, null).distinct().top(maxSingle);
                }
                // Rows whose value reads as an empty string are dropped as well as nulls; the kept
                // value is the raw object, not its string form.
                List<Object> queryResult = StreamSupport.stream(finish.spliterator(), false)
                        .filter(data -> StringUtils.isNotEmpty(data.getString(dimension)))
                        .map(data -> data.get(dimension))
                        .collect(Collectors.toList());
                // Releases the data set once its rows have been read into the list.
                finish.close();
                return new AbstractMap.SimpleEntry<>(name, queryResult);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            // The privacy error is passed on to the caller; any other failure is logged and the
            // empty map from above is returned.
            if (e instanceof KDBizException && CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode()
                .equals(((KDBizException) e).getErrorCode().getCode())) {
                throw (KDBizException)e;
            }
            logger.error("查询数据集异常_业务实体查询失败,queryBusinessObjectDataSetValue", e);
        }
        return result;
    }

    /**
     * 统计业务实体类型的数据集类型维度值个数
     * @param dataSetMeta   数据集字段元数据
     * @param dataSetObj    数据集对象
     * @return
     */
    private static int countBusinessObjectDataSetValue(List<Map<String, String>> dataSetMeta, DynamicObject dataSetObj) {
        // Counts over the whole entity with distinct and no recall cap, so the result can exceed
        // what a recall returns.
        String tableName = dataSetObj.getString("tablename");
        if (dataSetMeta == null || dataSetMeta.size() == 0) {
            return 0;
        }
        Map<String, String> dataSourceMeta = dataSetMeta.get(0);
        String dimension = dataSourceMeta.get("value");
        QFilter qFilter = new QFilter(dimension, "is not null", null);
        return QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData",tableName, dimension,
            new QFilter[]{qFilter}, null).distinct().count(dimension, true);
    }

    private static int countDatabaseDataSetValue(List<Map<String, String>> dataSetMeta, DynamicObject dataSetObj) {
        String tableName = dataSetObj.getString("tablename");
        if (dataSetMeta == null || dataSetMeta.size() == 0) {
            return 0;
        }
        Map<String, String> dataSourceMeta = dataSetMeta.get(0);
        DynamicObject dbconfig = dataSetObj.getDynamicObject("dbconfigid");
        long dbconfigid = dbconfig.getLong("id");
        // The config is reloaded from cache by id to build the route for the external database.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbconfigid, CHATBI_DBCONFIG_BASE);
        DBRoute dbRoute = getDBRoute(dynamicObject);
        return countByDatabase(tableName,dataSourceMeta.get("value"), dbRoute);
    }
    /**
     * 查询外部数据库数据集类型的数据集维度值
     * @param dataSetMeta   数据集字段元数据
     * @param tableName     数据集表名
     * @param dbConfigId    数据库配置id
     * @return
     */
    private static Map<String, List<Object>> queryDatabaseDataSetValue(List<Map<String, String>> dataSetMeta,
                    String tableName, Long dbConfigId, Integer top) {
        // The route is built outside the try, so a failure there reaches the caller, while
        // failures inside the query are logged and give an empty map.
        Map<String, List<Object>> result = new HashMap<>(8);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbConfigId, CHATBI_DBCONFIG_BASE);
        DBRoute dbRoute = getDBRoute(dynamicObject);
        try {
            result = dataSetMeta.stream().map(map -> {
                String value = map.get("value");
                String name = map.get("name");
                List<Object> list = queryByDatabase(tableName, value, dbRoute, top);
                return new AbstractMap.SimpleEntry<>(name, list);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            logger.error("查询数据集异常_外部数据库查询失败,queryDatabaseDataSetValue", e);
        }
        return result;
    }



    /**
     * Single point where a database config record becomes a route; the count and recall paths for
     * external databases both go through it.
     */
    private static DBRoute getDBRoute(DynamicObject dataEntity) {
        return DBSourceService.getDBRoute(dataEntity);
    }

    /**
     * 查询数据集中存在的维度值
     *
     * @param datasourceId    数据集
     * @param field           维度code
     * @param dimensionValues 维度值集合
     * @return 存在的维度值集合
     */
    public static List<String> queryExistDimensionValue(Long datasourceId, String field, List<Object> dimensionValues) {
        // Returns which of the given values occur in the field. Dispatch follows
        // queryDimensionToObjectValue, but the SaaS type has no multi-index branch and there is no
        // data-cloud branch, so those and any other type give an empty list.
        if (datasourceId == 0L) {
            return new ArrayList<>(16);
        }
        Map<String, List<String>> result = new HashMap<>(8);
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(datasourceId, DATASET_FORM);
        if (dataSet == null) {
            return new ArrayList<>(16);
        }
        // Name and value are both the field code, as in the recall path, so the lookup at the end
        // uses the same key.
        List<Map<String, String>> dataSetMeta = Collections.singletonList(createMeta(field, field));
        String sourceType = dataSet.getString("sourcetype");
        switch (sourceType) {
            case LOCAL_FILE:
                result = queryExistLocalFileDataSetValue(dataSetMeta, dataSet.getString("tablename"), dimensionValues);
                break;
            case BUSINESS_OBJECT:
                result = queryExistBusinessObjectDataSetValue(dataSetMeta, dataSet.getString("tablename"), dimensionValues);
                break;
            case DATABASE:
                DynamicObject dbConfig = dataSet.getDynamicObject("dbconfigid");
                final long dbConfigId = dbConfig.getLong("id");
                result = queryExistDatabaseDataSetValue(dataSetMeta, dataSet.getString("tablename"), dbConfigId, dimensionValues);
                break;
            case SAAS_INDICATOR:
                DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(FIELD_META_ENTRY);
                result = queryExistSaaSIndicatorDataSetValue(dataSetMeta, fieldMeta, dimensionValues);
                break;
            default:
                break;
        }
        // A null or empty map yields a new empty list; otherwise the list under the field code.
        return result == null || result.isEmpty() ? new ArrayList<>(16) : result.get(field);
    }

    /**
     * Builds the single meta map with the name key used for the result and the value key used as
     * the queried column.
     */
    private static Map<String, String> createMeta(String name, String value) {
        Map<String, String> meta = new HashMap<>(2);
        meta.put("name", name);
        meta.put("value", value);
        return meta;
    }

    /**
     * Returns the code of the first fieldmeta row whose fieldcode matches, or null when none does.
     */
    private static String findCodeByFieldCode(DynamicObjectCollection fieldMeta, String fieldCode) {
        return fieldMeta.stream()
            .filter(field -> field.getString("fieldcode").equals(fieldCode))
            .map(field -> field.getString("code"))
            .findFirst()
            .orElse(null);
    }


    /**
     * Failures, including an unknown column, are logged and the empty map is returned.
     */
    private static Map<String, List<String>> queryExistLocalFileDataSetValue(List<Map<String, String>> dataSetMeta, String tableName, List<Object> dimensionValues) {
        Map<String, List<String>> result = new HashMap<>(8);
        try {
            result = dataSetMeta.stream().map(map -> {
                String value = map.get("value");
                String name = map.get("name");
                List<String> list = queryExistValueByDatabase(tableName, value, CBIConstant.DB_ROUTE, dimensionValues);
                return new AbstractMap.SimpleEntry<>(name, list);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            logger.error("查询值异常__本地文件查询失败,queryLocalFileDataSetValue", e);
        }
        return result;
    }

    /**
     * A null or empty value list returns an empty list without checking the column or touching the
     * database.
     */
    private static List<String> queryExistValueByDatabase(String tableName, String dimensionField, DBRoute dbRoute, List<Object> dimensionValues) {
        if (dimensionValues != null && !dimensionValues.isEmpty()) {
            checkColumnExists(tableName, dimensionField, dbRoute);
            // 维度值以参数绑定，避免拼接进sql
            String dimensionValuesStr = dimensionValues.stream()
                    .map(value -> "?")
                    .collect(Collectors.joining(", "));
            // Each value is bound as its String.valueOf form, e.g. 7 binds "7".
            Object[] params = dimensionValues.stream()
                    .map(String::valueOf)
                    .toArray();
            // No distinct here: a value stored in several rows is returned once per row, always as
            // a string.
            String sql = String.format("SELECT %s FROM %s WHERE %s IN (%s)", dimensionField, tableName, dimensionField, dimensionValuesStr);
            return DB.query(dbRoute, sql, params, resultSet -> {
                List<String> result = new ArrayList<>(16);
                while (resultSet.next()) {
                    result.add(resultSet.getString(dimensionField));
                }
                return result;
            });
        }
        return new ArrayList<>(16);
    }

    /**
     * 查询业务实体类型数据集的维度值是否存在
     */
    private static Map<String, List<String>> queryExistBusinessObjectDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                                  String tableName, List<Object> dimensionValues) {
        Map<String, List<String>> result = new HashMap<>(16);
        try {
            result = dataSetMeta.stream().map(map -> {
                String dimension = map.get("value");
                String name = map.get("name");
                // Same privacy check as the recall path, but here the thrown error lands in the
                // catch below, is logged, and the caller gets an empty map.
                boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(
                        tableName, dimension, Lang.get().toString(), "FORM", null);
                if (isDesensitize) {
                    throw new KDBizException(new ErrorCode(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode(),
                            String.format("不支持隐私字段【%s】", name)));
                }
                // ORM in filter over the given objects, followed by distinct, so each matching
                // value appears once.
                QFilter qFilter = new QFilter(dimension, "in", dimensionValues);
                DataSet finish = QueryServiceHelper.queryDataSet("CBI.queryBusinessObjectData",
                        tableName, dimension, new QFilter[]{qFilter}, null).distinct();

                // Values are read with getString, so numbers come back in string form.
                List<String> queryResult = StreamSupport.stream(finish.spliterator(), false)
                        .map(data -> data.getString(dimension))
                        .collect(Collectors.toList());
                finish.close();
                return new AbstractMap.SimpleEntry<>(name, queryResult);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            logger.error("查询值异常_业务实体查询失败,queryBusinessObjectDataSetValue", e);
        }
        return result;
    }

    private static Map<String, List<String>> queryExistDatabaseDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                            String tableName, Long dbConfigId, List<Object> dimensionValues) {
        Map<String, List<String>> result = new HashMap<>(8);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dbConfigId, CHATBI_DBCONFIG_BASE);
        // Route built outside the try, as in the recall path; only failures inside the query are
        // logged and swallowed.
        DBRoute dbRoute = getDBRoute(dynamicObject);
        try {
            result = dataSetMeta.stream().map(map -> {
                String value = map.get("value");
                String name = map.get("name");
                List<String> list = queryExistValueByDatabase(tableName, value, dbRoute, dimensionValues);
                return new AbstractMap.SimpleEntry<>(name, list);
            }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (Exception e) {
            logger.error("查询值异常_外部数据库查询失败,queryDatabaseDataSetValue", e);
        }
        return result;
    }

    private static Map<String, List<String>> queryExistSaaSIndicatorDataSetValue(List<Map<String, String>> dataSetMeta,
                                                                                 DynamicObjectCollection fieldMeta, List<Object> dimensionValues) {
        Map<String, String> meta = dataSetMeta.get(0);
        // Missing fieldmeta or meta gives an empty map and thus an empty list at the caller.
        if (fieldMeta == null || meta == null) {
            return Collections.emptyMap();
        }
        String code = meta.get("value");
        String name = meta.get("name");
        // Here the fieldmeta row is matched by fieldcode rather than code; the first match wins.
        Optional<DynamicObject> baseDataOption = fieldMeta.stream()
                .filter(field -> field.getString("fieldcode").equals(code))
                .findFirst();
        if (!baseDataOption.isPresent()) {
            return Collections.emptyMap();
        }
        DynamicObject baseData = baseDataOption.get();
        // Only fields with both bdfieldcode and bdformid set are checked, against the base-data
        // form under the original name; others give an empty map.
        if (!StringUtils.isBlank(baseData.getString(BD_FIELD_ID)) && !StringUtils.isBlank(baseData.getString(BASE_DATA_FORM_ID))) {
            Map<String, String> newMeta = Stream.of(
                            new AbstractMap.SimpleEntry<>("name", name),
                            new AbstractMap.SimpleEntry<>("value", baseData.getString(BD_FIELD_ID)))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            return queryExistBusinessObjectDataSetValue(Collections.singletonList(newMeta), baseData.getString(BASE_DATA_FORM_ID), dimensionValues);
        } else {
            return Collections.emptyMap();
        }
    }
}
