/*
 * Reads a data model's semantic configuration and rewrites its metrics when a bound data source
 * changes. The read side lists flat dimensions and metrics from the dimension and indicator config
 * entities, and collects dimension values from mapped sources. It also finds agents and models
 * that reference a model or source, and reads date formats from third-party metric JSON. The write
 * path starts at dataSourceChangeNotify, which builds one change record per bound data model and
 * runs dimension updates. dataModelMetricSemChange then sends each field change to a handler that
 * edits metrics through AgentMapper and appends change items and DSL rule events to the shared
 * per-model map. Failures gather in one AgentModelSyncResult. Failed models and agents are removed
 * before DSL and agent notification and before the final summary of names and reasons.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.DataModelChangeEvent;
import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.ai.chatbi.common.SaasIndicatorDataSourceUtil;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeResult;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.computerMetricInfo;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.metricInfoDTO;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.trdmetric.model.Dimension;
import kd.ai.chatbi.sdk.trdmetric.model.MetricModel;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiMetric;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTableField;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no mutable instance state: apart from the logger every field is a constant, and most
 * methods are static. The instance methods (queryAllDimension, queryAllMetric,
 * queryAllMetricOrDimension, queryDataSourceReferencedBySourceId) are reached through
 * defaultInstance or a new instance.
 */
public class DataModelService {

    private static final Log log = LogFactory.getLog(DataModelService.class);

    /**
     * Shared instance for callers of the non-static query methods; since the class keeps no
     * per-instance state, one instance can serve every caller.
     */
    public static final DataModelService defaultInstance = new DataModelService();

    public static final String CBI_AGENT_DATA_CONFIG = "cbi_agent_dataconfig";
    /**
     * Property on the agent data config that holds the agent's recall dimension names as one
     * comma-separated string, parsed by extractPairs.
     */
    private static final String SYNCHRONIZATION_DIMENSION = "synchronizationdimension_tag";
    private static final String DATA_SOURCE_FORM_ID = "cbi_datasource";
    private static final String TRD_METRIC_ID = "trdmetricid";
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";
    private static final String METRIC_CONTENT = "metriccontent";
    /**
     * Reference property to the data model. It is selected as a field name and read back as a
     * DynamicObject, whose primary key is the model id.
     */
    public static final String DATA_MODEL_ID = "datamodelid";
    private static final String MEASURE = "measure";
    /**
     * Type tag attached to every data-model FailureInfo built by the metric handlers below.
     */
    private static final String MODEL = "model";
    private static final String AGENT_FORM_ID = "cbi_agent_base";
    private static final String DATA_MODEL_FORM_ID = "cbi_agent_datamodel";

    /**
     * 根据数据模型Id，查询所有的维度
     *
     * @param dataModelId 数据模型Id
     * @return 所有的维度 entryId -> Map[ indexName  DIMENSION/METRIC ]
     */
    public Map<Long, Map<String, Object>> queryAllDimension(Long dataModelId) {
        // Passing "DIMENSION" skips the indicator config load, so each value map holds only
        // entryId, indexName and indexType.
        return this.queryAllMetricOrDimension(dataModelId, "DIMENSION");
    }

    /**
     * 根据数据模型Id，查询所有的指标
     *
     * @param dataModelId 数据模型Id
     * @return 所有的指标 entryId -> Map[ indexName  DIMENSION/METRIC ]
     */
    public Map<Long, Map<String, Object>> queryAllMetric(Long dataModelId) {

        // Passing "METRIC" skips the dimension config load; value maps may also carry
        // dataSourceId, measureType and indexCode.
        return this.queryAllMetricOrDimension(dataModelId, "METRIC");

    }

    /**
     * 根据数据模型Id，查询所有的指标或维度，type为空时两者都查询
     *
     * @param dataModelId 数据模型Id
     * @return 所有的指标和维度 entryId -> Map[ indexName  DIMENSION/METRIC ]
     */
    public Map<Long, Map<String, Object>> queryAllMetricOrDimension(Long dataModelId, String type) {

        // A null type loads both kinds into one map. Any other string than "DIMENSION", "METRIC"
        // or null matches neither branch and yields an empty map.
        return queryDataModelMetricOrDimension(dataModelId, type);

    }

    /**
     * Builds an entryId-keyed map from two separate config entities and never returns null; with
     * no config for the model the map is empty. Dimensions are added first and indicators second
     * into the same map, so an indicator row sharing a primary key with a dimension row would
     * replace that dimension's entry.
     */
    @NotNull
    private static Map<Long, Map<String, Object>> queryDataModelMetricOrDimension(Long dataModelId, String type) {
        Map<Long, Map<String, Object>> fieldMetas = new HashMap<>(16);

        // Null type means both kinds, and each config entity is loaded only when its kind is
        // requested.
        if ("DIMENSION".equals(type) || null == type) {
            DynamicObject dimensionConfig = queryDimensionConfig(dataModelId);
            // 添加维度
            if (null != dimensionConfig) {
                DynamicObjectCollection dimensionEntity = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                for (DynamicObject dynamic : dimensionEntity) {
                    Map<String, Object> field = new HashMap<>(3);
                    // The entry primary key is cast to Long and stored both as the map key and
                    // under "entryId", so the key and the value's entryId always agree.
                    Long entryId = (Long) dynamic.getPkValue();
                    field.put("entryId", entryId);
                    // 维度名称
                    field.put("indexName", dynamic.getString("flatdimensionname"));
                    // 维度类型
                    field.put("indexType", "DIMENSION");
                    fieldMetas.put(entryId, field);
                }
            }
        }

        if ("METRIC".equals(type) || null == type) {
            DynamicObject indicatorConfig = queryIndicatorConfig(dataModelId);
            // 添加指标
            if (null != indicatorConfig) {
                DynamicObjectCollection indicatorEntity = indicatorConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
                for (DynamicObject dynamic : indicatorEntity) {
                    Map<String, Object> field = new HashMap<>(5);
                    Long entryId = (Long) dynamic.getPkValue();
                    field.put("entryId", entryId);
                    DynamicObject indicatorJoinDs = dynamic.getDynamicObject("indicator_join_ds");
                    // dataSourceId is put only when the indicator row links a data source;
                    // consumers must treat a missing dataSourceId key as "no joined source".
                    if (indicatorJoinDs != null) {
                        Long dataSourceId = (Long)dynamic.getDynamicObject("indicator_join_ds").get("id");
                        field.put("dataSourceId", dataSourceId);
                    }
                    // measureType, indexName and indexCode are copied as strings from the row;
                    // unlike dimensions, metric entries carry a code.
                    field.put("measureType", dynamic.getString("measuretype"));
                    // 指标名称
                    field.put("indexName", dynamic.getString("indicator_name"));
                    // 指标code
                    field.put("indexCode", dynamic.getString("indicatorkey"));
                    // 指标类型
                    field.put("indexType", "METRIC");
                    fieldMetas.put(entryId, field);
                }
            }
        }
        return fieldMetas;
    }

    /***
     * 查询数据模型中类型为NORMAL的平铺维度
     * @param dataModelId 数据模型id
     * @return 返回map name -> entryId
     * */
    public static Map<String, Long> queryFlatDimensions(long dataModelId) {
        // Reads flat dimensions from the same dimension config used by
        // queryDataModelMetricOrDimension.
        DynamicObject metricMap = queryDimensionConfig(dataModelId);

        if (metricMap != null) {
            DynamicObjectCollection flatDimensions = metricMap.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());

            // Keeps only flat dimensions whose type is exactly NORMAL and maps name to entry id;
            // for duplicate names the merge function keeps the first row. Example: rows (A,
            // NORMAL, 1), (B, other type, 2), (A, NORMAL, 3) give {A=1}.
            return flatDimensions.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals("NORMAL")).map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()), (Long) dynamicObject.getPkValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        }

        // No config for the model gives an immutable empty map, so callers must copy the result
        // before adding to it.
        return Collections.emptyMap();
    }

    /**
     * TRD数据模型的平铺维度
     *
     * @param dataModelId 数据模型id
     * @return 空Map
     */
    public static Map<String, Long> queryTrdDMFlatDimensions(long dataModelId) {
        // The model id is not consulted; every call returns the same immutable empty map.
        return Collections.emptyMap();
    }

    /**
     * 查询维度的所有维度值
     * @param dataModelId 数据模型id
     * @param fieldName   字段名
     * @return 维度值集合
     */
    public static Set<String> queryDimensionValues(long dataModelId, String fieldName) {
        // 查询数据源和数据源字段
        Map<Long, String> datasourceInfo = queryDatasource(dataModelId, fieldName);

        // Each data source linked to the dimension is queried separately through
        // DataModelMetricMapUtil. Null results are dropped and the rest merged into one set, so a
        // value present in two sources appears once.
        return datasourceInfo.entrySet().stream()
                .map(entry -> {
                    Long sourceId = entry.getKey();
                    String sourceField = entry.getValue();
                    // 查询sourceId和sourceField的维度值
                    return DataModelMetricMapUtil.queryMappedDimensionValue(sourceId, sourceField);
                })
                .filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors.toSet());

    }

    /**
     * 获取指定智能体可召回的维度id
     * @param agentBaseId 智能体id
     * @return map name->id
     */
    public static Map<String, Long> queryAgentRecallDimensionId(long agentBaseId) {
        // 查询指定智能体的召回维度
        DynamicObject agent = BusinessDataServiceHelper.loadSingleFromCache(CBI_AGENT_DATA_CONFIG,
                String.join(",", SYNCHRONIZATION_DIMENSION, DATA_MODEL_ID),
                new QFilter[] { new QFilter("agentbaseid", "=", agentBaseId) });
        // No data config for the agent, or a config without a data model, ends here with an empty
        // map before the recall list is parsed.
        if (agent == null || agent.getDynamicObject(DATA_MODEL_ID) == null){
            return Collections.emptyMap();
        }
        // The stored tag is a comma-separated list of dimension names; extractPairs turns it into
        // a set, so repeated names count once.
        Set<String> recallDimensions = extractPairs(agent.getString(SYNCHRONIZATION_DIMENSION));

        // Recall names are intersected with the NORMAL flat dimensions of the agent's model. A
        // recall name with no matching flat dimension is dropped, and a flat dimension not in the
        // recall list is excluded.
        Map<String, Long> dimensions = queryFlatDimensions((Long) agent.getDynamicObject(DATA_MODEL_ID).getPkValue());
        if (dimensions != null) {
            return dimensions.entrySet().stream()
                    .filter(entry -> recallDimensions.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return null;
        }
    }

    /**
     * Splits on commas only, with no trimming, so "a, b" yields "a" and " b". Empty pieces from
     * doubled or trailing commas are removed and duplicates collapse. Blank input returns an
     * immutable empty set.
     */
    private static Set<String> extractPairs(String input) {
        if (StringUtils.isBlank(input)) {
            return Collections.emptySet();
        }
        return Arrays.stream(input.split(","))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * 返回维度值的个数
     * @param dataModelId 数据模型id
     * @param fieldName   字段名
     * @return 维度值的个数
     */
    public static int countDimensionValues(long dataModelId, String fieldName) {
        // 查询数据源和数据源字段
        Map<Long, String> datasourceInfo = queryDatasource(dataModelId, fieldName);

        // Counts are summed per data source, so unlike queryDimensionValues a value present in two
        // sources is counted twice; no linked sources gives 0 through orElse.
        return datasourceInfo.entrySet().stream().map(entry -> {
            Long sourceId = entry.getKey();
            String sourceField = entry.getValue();
            // 查询sourceId和sourceField的维度值
            return DataModelMetricMapUtil.countDimensionValue(sourceId, sourceField);
        }).reduce(Integer::sum).orElse(0);

    }

    /**
     * 查询维度关联的数据源及其字段code
     *
     * @param dataModelId 数据模型id
     * @param fieldName   字段名
     * @return 数据源id -> 字段code
     */
    private static Map<Long, String> queryDatasource(long dataModelId, String fieldName) {
        // Expects a dimension config to exist for the model. It reads the dimension entity rows
        // rather than the flat dimensions, and keeps rows whose name equals fieldName and whose
        // class is NORMAL. Each joined data set id is then mapped to the field code found in that
        // source's metadata.
        DynamicObject metricMap = queryDimensionConfig(dataModelId);
        DynamicObjectCollection dimensionEntry = metricMap.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        // 查询数据源和数据源字段
        return dimensionEntry.stream()
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(fieldName))
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals("NORMAL"))
                .map(dynamicObject -> (Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue())
                .collect(Collectors.toMap(dataSourceId -> dataSourceId, dataSourceId -> queryFieldCode(dataSourceId, fieldName), (a, b) -> a));
    }

    /**
     * Finds a field's code in the datasource metadata table by matching the code parameter against
     * fdisplayname. SaaS indicator sources keep the code in fcode, other sources in ffieldcode. No
     * matching row returns an empty string, which is then handed on as the source field.
     */
    private static String queryFieldCode(long dataSourceId, String code) {
        if (SaasIndicatorDataSourceUtil.isSaasIndicatorDataSource(dataSourceId)) {
            String sql = "select fcode from t_cbi_datasource_meta where fid = ? and fdisplayname = ?";
            return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { dataSourceId, code }, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getString("fcode");
                }
                return "";
            });
        }
        String sql = "select ffieldcode from t_cbi_datasource_meta where fid = ? and fdisplayname = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { dataSourceId, code }, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("ffieldcode");
            }
            return "";
        });
    }

    /**
     * Two-step load: a light query finds the metric map row id for the model, then the full entity
     * is loaded by that id. A metric map row is expected to exist for the model.
     */
    private static DynamicObject queryMetricMap(long dataModelId) {
        // 查询元数据id
        QFilter qFilter = new QFilter("datamodel", "=", dataModelId);
        DynamicObject dataModelInfo = QueryServiceHelper.queryOne("cbi_datamodel_metricmap", "datamodel,id", new QFilter[] { qFilter });
        return BusinessDataServiceHelper.loadSingle(dataModelInfo.get("id"), "cbi_datamodel_metricmap");
    }

    /**
     * Loads the full dimension config for the model by filter. Callers above treat a null result
     * as "no config", except queryDatasource, which expects one.
     */
    private static DynamicObject queryDimensionConfig(long dataModelId) {
        // 查询元数据id
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        return BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[] { qFilter });
    }

    /**
     * Same filtered load for the indicator (semantic) config, whose entries become METRIC items in
     * queryDataModelMetricOrDimension.
     */
    private static DynamicObject queryIndicatorConfig(long dataModelId) {
        // 查询元数据id
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        return BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(), new QFilter[] { qFilter });
    }

    private static DynamicObject queryAggregationDateConfig(long dataModelId) {
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        return BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[] { qFilter });
    }

    /**
     * 查询使用当前数据模型的智能体（不含临时状态）
     * @param dataModelId 数据模型id
     * @return 引用当前数据模型的智能体id和名称
     * */
    public static List<Map<String, Object>> queryIsUsedByAgent(Long dataModelId) {

        // Agents in temp status are excluded, and every other status counts as a use, announced
        // included. Each row becomes a map with keys fid and fname.
        String sql = "select fid, fname from t_cbi_agent_base where fdatamodel = ? and fstatus!= 'temp'";
        return DB.query(DBRoute.of("aidb"), sql, new Object[] { dataModelId }, resultSet -> {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (resultSet.next()) {
                Map<String, Object> map = new HashMap<>(10);
                map.put("fid", resultSet.getLong("fid"));
                map.put("fname", resultSet.getString("fname"));

                result.add(map);
            }

            return result;
        });
    }

    /**
     * 查询使用当前数据模型的 已上架 智能体
     *
     * @param dataModelId 数据模型id
     * @return 引用当前数据模型的智能体id和名称
     */
    public static List<Map<String, Object>> queryIsUsedByOnlineAgent(Long dataModelId) {

        String sql = "select fid, fname from t_cbi_agent_base where fdatamodel = ? and fstatus = 'announced'";
        // Only announced agents count here, which makes the result a subset of what
        // queryIsUsedByAgent returns for the same model.
        return DB.query(DBRoute.of("aidb"), sql, new Object[] { dataModelId }, resultSet -> {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (resultSet.next()) {
                Map<String, Object> map = new HashMap<>(10);
                map.put("fid", resultSet.getLong("fid"));
                map.put("fname", resultSet.getString("fname"));

                result.add(map);
            }

            return result;
        });
    }

    /**
     * 根据数据源id查询引用该数据源的数据模型
     *
     * @param dataModelId 数据源id
     * @return 引用当前数据源的数据模型id和名称
     */
    public List<Map<String, Object>> queryDataSourceReferencedBySourceId(Long dataModelId) {
        // 查询到引用当前数据源的数据模型
        String sql = "select fid from t_cbi_datasource_config where fdatasourceid = ?";
        // Although named dataModelId, the parameter is matched against fdatasourceid, so it
        // carries a data source id; the ids collected are config row ids.
        List<Long> results = DB.query(DBRoute.of("aidb"), sql, new Object[] { dataModelId }, resultSet -> {
            List<Long>  queryResp = new ArrayList<>(16);
            while (resultSet.next()) {
                queryResp.add(resultSet.getLong("fid"));
            }
            return queryResp;
        });

        List<Map<String, Object>> dataModelList = new ArrayList<>(16);
        for (Long result : results) {
            // Each config id is loaded as an aggregation date config entity. Ids without such an
            // entity, or whose entity has no data model, are skipped.
            DynamicObject load = BusinessDataServiceHelper.loadSingle(result, "cbi_aggregation_date_conf");
            if (load == null){
               continue;
            }
            //获取数据模型
            DynamicObject dy = (DynamicObject) load.get("datamodelid");
            if (dy == null){
                continue;
            }
            // One map is added per config row, so a model referenced by two config rows appears
            // twice in the list.
            Map<String, Object> dataModeMap = new HashMap<>(16);
            Long entryId = (Long) dy.getPkValue();
            dataModeMap.put("id", entryId);
            dataModeMap.put("name", dy.get("name"));
            dataModelList.add(dataModeMap);
        }
        return dataModelList;
    }

    /**
     * 根据当前的数据源id去获取trdm表
     *
     * @param dataSourceId 数据源id
     * @return trdm表内容
     */
    public static DynamicObject queryTrdMetric(long dataSourceId) {

        // 从数据CBI_DATA_SOURCE中获取trdm的Id值
        DynamicObject dataSource = QueryServiceHelper.queryOne(DATA_SOURCE_FORM_ID, TRD_METRIC_ID, new QFilter[] { new QFilter("id", "=", dataSourceId) });
        // The queryOne result is read directly, so the data source row must exist. Its trdmetricid
        // then selects the TRD metric entity, loaded through the cache.
        long trdMetricId = dataSource.getLong(TRD_METRIC_ID);

        // 从CBI_TRD_METRIC中获取trdm的模型表内容的info
        return BusinessDataServiceHelper.loadSingleFromCache(trdMetricId, CBI_TRD_METRIC);

    }

    /***
     * 提取metric数据引擎返回的指标模型数据，metriccontent表字段的json字符串解析
     * @param trdMetric 数据引擎返回的指标模型数据
     * @return 指标模型
     */
    public static MetricModel getMetricModel(DynamicObject trdMetric) {
        // 获取模型内容
        String metricContentStr = trdMetric.getString(METRIC_CONTENT);
        // Parses the metriccontent JSON string with fastjson into a MetricModel.
        // getTrdMetricDateFormat accepts a null model and returns an empty string for it.
        return JSONObject.parseObject(metricContentStr, MetricModel.class);
    }

    /**
     * 获取指标模型中维度字段的日期格式
     *
     * @param metricModel   解析对象
     * @param code          维度code
     * @param dataSourceName 维度所属的数据源Name
     * @return 日期格式，未找到时为空字符串
     */
    public static String getTrdMetricDateFormat(MetricModel metricModel, String code, String dataSourceName) {
        if (metricModel == null) {
            return "";
        }
        // Searches only metrics whose name equals dataSourceName, then their dimensions for the
        // first matching code, in list order. No match, or a match whose date format is null,
        // gives an empty Optional and so an empty string.
        Optional<String> maxDate = metricModel.getMetrics().stream().filter(metric -> metric.getName().equals(dataSourceName))
                .flatMap(metric -> metric.getDimensions().stream()).filter(dimension -> code.equals(dimension.getCode())).findFirst().map(Dimension::getDateFormat);

        return maxDate.orElseGet(() -> "");
    }

    /**
     * 获取多表指标模型中维度字段的日期格式
     *
     * @param metricModel   解析对象
     * @param code          维度code
     * @param dataSourceName 维度所属的表code
     * @return 日期格式，未找到时为空字符串
     */
    public static String getTrdMultiMetricDateFormat(TrdMultiMetric metricModel, String code, String dataSourceName) {
        if (metricModel == null) {
            return "";
        }
        // Same search over tables: the table code must equal dataSourceName, and only fields whose
        // type equals "dimension" ignoring case are considered. A measure field with the same code
        // is skipped.
        Optional<String> maxDate = metricModel.getTables().stream().filter(table -> table.getCode().equals(dataSourceName))
                .flatMap(table -> table.getFields().stream())
                .filter(dimension -> dimension.getType().equalsIgnoreCase("dimension"))
                .filter(dimension -> code.equals(dimension.getCode())).findFirst().map(TrdMultiTableField::getDateFormat);

        return maxDate.orElseGet(() -> "");
    }

    /**
     * 指标映射从元数据表中查询指标的真实的fieldName
     *
     * @param dataModelId 当前的数据模型Id
     * @return 指标的fieldName，未找到时为空字符串
     */
    public static String querySaasIndicatorOriginName(Long dataModelId) {
        // Matches the id against fid in the datasource metadata table and returns the field name
        // of the first METRIC row. With several METRIC rows the database's row order decides which
        // one; no row gives an empty string.
        String sql = "select ffieldname from  t_cbi_datasource_meta where fid = ? and findextype = 'METRIC'";
        return DB.query(DBRoute.of("aidb"), sql, new Object[] { dataModelId }, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("ffieldname");
            }
            return "";
        });
    }

    /**
     * 元数据变更变更情况的主方法
     *
     * @param contentDTO 数据源变更内容
     */
    public static SourceChangeResult dataSourceChangeNotify(SourceChangeContentDTO contentDTO) {
        log.info("DataModelService dataSourceChangeNotify start,开启变更");
        // Every later step works on the data models bound to the changed source. With none there
        // is nothing to update, and the call reports success with an empty message.
        List<Long> dataModelIds = dataModelIds(contentDTO.getDataSourceId());
        if (dataModelIds.isEmpty()) {
            log.info("DataModelService dataSourceChangeNotify end,结束变更,无引用无需变更");
            return new SourceChangeResult(true, "");
        }
        // Creates one empty change record per bound model, with list capacities sized to the
        // incoming change count. The handlers append change items and DSL rule events to these
        // records in place. This map carries data from metric handling to the DSL and agent
        // notification loop.
        Map<Long, SourceChangeContentDTO> changeContentDTOMap = dataModelIds.stream()
                .map(id -> {
                    SourceChangeContentDTO dto = new SourceChangeContentDTO();
                    dto.setDataModelId(id);
                    dto.setChanges(new ArrayList<>(contentDTO.getChanges().size()));
                    dto.setDslRuleChanges(new ArrayList<>(contentDTO.getChanges().size()));
                    return new AbstractMap.SimpleEntry<>(id, dto);
                })
                .collect(Collectors.toMap(
                        AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue,
                        (a, b) -> a
                ));
        // One result object is threaded through dimension updates, metric handling and agent
        // notification; each step only adds failures or successes to it.
        AgentModelSyncResult result = new AgentModelSyncResult();
        // 先将数据模型都记为成功
        result.setModelSuccessIds(dataModelIds);
        // Dimension updates run first and share the same record map and result, so their records
        // and failures are already present when metric changes are applied.
        DataModelDimensionUpdateService.dataModelDimensionUpdate(contentDTO, changeContentDTOMap, result);
        // Returns a false success only when an exception escaped a handler call. Per-model
        // failures caught inside the handlers go into result instead and do not stop processing.
        SourceChangeResult sourceMetricChangeResult = dataModelMetricSemChange(contentDTO, changeContentDTOMap, result);
        // In that case the caller gets the raw error message, and no DSL rule or agent
        // notification runs for any model.
        if (Boolean.FALSE.equals(sourceMetricChangeResult.getSuccess())) {
            log.info("DataModelService dataSourceChangeNotify end,结束变更,指标模型全部变更失败,直接返回结果");
            // 指标模型全部变更失败 没有可以返回或者可编辑性检查或者跟新DSLRule的对象
            return sourceMetricChangeResult;
        }
        // 后续的操作应该排除变更失败的主体
        Set<Long> failureIds = result.getModelFailures().stream()
                .map(AgentModelSyncResult.FailureInfo::getId)
                .collect(Collectors.toSet());
        // Successes are rebuilt as a set difference, so duplicate ids collapse and the original
        // order of model ids is not kept.
        HashSet<Long> tempDataModelIds = new HashSet<>(result.getModelSuccessIds());
        tempDataModelIds.removeAll(failureIds);
        result.setModelSuccessIds(new ArrayList<>(tempDataModelIds));
        // Covers every record in the map, including records the handlers created through
        // computeIfAbsent. Models with a failure are skipped, so neither their DSL rules nor their
        // agents are touched.
        for (SourceChangeContentDTO value : changeContentDTOMap.values()) {
            if (failureIds.contains(value.getDataModelId())) {
                // 变更失败的数据模型 不进行维度dsl改变
                continue;
            }
            // For each model the DSL rules are updated before its agents are notified;
            // AgentService records agent successes and failures into the same result.
            DslRuleUpdateService.dataModelChangeNotify(value.getDslRuleChanges());
            // 主动通知智能体 变量变更
            AgentService.dataModelChangeNotify(value, result);

        }
        // 最后将智能体变更的成功和失败也都排除
        Set<Long> agentFailureIds = result.getAgentFailures().stream()
                .map(AgentModelSyncResult.FailureInfo::getId)
                .collect(Collectors.toSet());
        // Agent successes are cleaned the same way as models: any id that also failed is removed,
        // and order is not kept.
        HashSet<Long> agentIds = new HashSet<>(result.getAgentSuccessIds());
        agentIds.removeAll(agentFailureIds);
        result.setAgentSuccessIds(new ArrayList<>(agentIds));
        log.info("DataModelService dataSourceChangeNotify end,结束变更,开始组装变更结果通知用户");

        return buildSourceChangeResult(result, failureIds, agentFailureIds);
    }

    private static SourceChangeResult buildSourceChangeResult(AgentModelSyncResult result, Set<Long> dataModelFailureIds, Set<Long> agentFailureIds) {
        // 判定变更的数据模型和智能体
        HashSet<Long> allDataModelIds = new HashSet<>(dataModelFailureIds);
        allDataModelIds.addAll(result.getModelSuccessIds());

        HashSet<Long> allAgentIds = new HashSet<>(agentFailureIds);
        allAgentIds.addAll(result.getAgentSuccessIds());
        // 查询名称
        QFilter queryDataModel = new QFilter("id", "in", allDataModelIds);
        QFilter queryAgent = new QFilter("id", "in", allAgentIds);
        DynamicObjectCollection dataModels = QueryServiceHelper.query(DATA_MODEL_FORM_ID, "id, name", new QFilter[] { queryDataModel });
        // Duplicate ids keep the first name. An id missing from the lookup later renders as an
        // empty name instead of failing.
        Map<Long, String> modelMap = dataModels.stream()
                .map(item -> new AbstractMap.SimpleEntry<>(item.getLong("id"), item.getString("name")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (a, b) -> a));
        DynamicObjectCollection agents = QueryServiceHelper.query(AGENT_FORM_ID, "id, name", new QFilter[] { queryAgent });
        Map<Long, String> agentMap = agents.stream()
                .map(item -> new AbstractMap.SimpleEntry<>(item.getLong("id"), item.getString("name")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (a, b) -> a));
        // 处理结果
        String successModelNames = result.getModelSuccessIds().stream()
                .map(id -> modelMap.getOrDefault(id, ""))
                .reduce((a, b) -> a + "、" + b)
                .orElseGet(() -> "");
        String successAgentNames = result.getAgentSuccessIds().stream()
                .map(id -> agentMap.getOrDefault(id, ""))
                .reduce((a, b) -> a + "、" + b)
                .orElseGet(() -> "");
        String successResult = concatResultStrings(successModelNames, successAgentNames, "、");
        // 数据模型的失败信息
        String failureModelReason = result.getModelFailures().stream()
                .map(failureInfo -> modelMap.getOrDefault(failureInfo.getId(), "") + "：" + failureInfo.getReason())
                .reduce((a, b) -> a + ";\n" + b).orElseGet(() -> "");
        String failureAgentReason = result.getAgentFailures().stream()
                .map(failureInfo -> agentMap.getOrDefault(failureInfo.getId(), "") + "：" + failureInfo.getReason())
                .reduce((a, b) -> a + ";\n" + b).orElseGet(() -> "");
        String failureResult = concatResultStrings(failureModelReason, failureAgentReason, ";\n");
        // Overall success holds only when both failure strings are empty; any recorded failure
        // makes the string non-empty, even with an empty name.
        return new SourceChangeResult(failureAgentReason.isEmpty() && failureModelReason.isEmpty(), "", successResult, failureResult);
    }

    /**
     * 处理并连接两个字符串 两个字符串皆为非空时用分隔符连接 如果只有一个字符串有效 返回这一个
     * @param str1 第一个字符串
     * @param str2 第二个字符串
     * @param delimiter 分隔符
     * @return 处理后的字符串
     */
    public static String concatResultStrings(String str1, String str2, String delimiter) {
        // 过滤空字符串并检查剩余元素数量
        List<String> nonNull = Stream.of(str1, str2).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // Inputs rejected by StringUtils.isNotBlank are dropped. With two kept they are joined by
        // the delimiter, e.g. ("A", "B", "、") gives "A、B". With one kept it is returned alone, and
        // with none the result is an empty string.
        return nonNull.size() == 2 ? String.join(delimiter, nonNull)
                : nonNull.isEmpty() ? "" : nonNull.get(0);
    }

    /**
     * 数据模型和指标模型指标变更的方法
     * @param contentDTO 数据源变更内容
     * @param changeContentDTOMap 数据模型对应的变更记录 将主动变更记录 添加到map的entry中
     * @param result 之前数据模型和智能体的失败记录 变更结果将附加到内部 处理出现异常时立马return
     */
    public static SourceChangeResult dataModelMetricSemChange(SourceChangeContentDTO contentDTO, Map<Long, SourceChangeContentDTO> changeContentDTOMap, AgentModelSyncResult result) {
        List<SourceChangeItemDTO> changes = contentDTO.getChanges();
        Long dataSourceId = contentDTO.getDataSourceId();

        // 判断是否有引用当前数据源的数据模型
        List<Long> dataModelNeedChangeIdList = dataModelIds(dataSourceId);
        // Checked before the change list, so an unreferenced source reports the no-model message
        // even when changes are present.
        if (dataModelNeedChangeIdList.isEmpty()) {
            return new SourceChangeResult(true, "没有相关数据模型需要进行数据变更");
        }

        if (changes.isEmpty()) {
            return new SourceChangeResult(true, "没有数据需要变化");
        }

        StringBuilder errorMsg = new StringBuilder();
        for (SourceChangeItemDTO change : changes) {
            SourceChangeType changeType = change.getChangeType();

            // 检查变更类
            if (changeType == null) {
                continue;
            }
            // 遍历实际变更集
            try {
                // Each case builds a metricInfoDTO from the change item and adds the returned
                // per-model failures to result as model failures.
                switch (changeType) {
                    case NEW_ADD_METRIC:
                        // 因字段新增而新增指标
                        List<AgentModelSyncResult.FailureInfo> failureInfos = handlerNewMetric(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(failureInfos);
                        break;
                    case DELETE_METRIC:
                        //指标因字段删除而删除
                        List<AgentModelSyncResult.FailureInfo> failureDeleteMetricInfos = handlerDeleteMetric(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(failureDeleteMetricInfos);
                        break;
                    case FIELD_MEASURE_TO_DIMENSION:
                        // 指标因为字段类型从数值变为文本而删除
                        List<AgentModelSyncResult.FailureInfo> fieldFailureInfos = handlerChangeMetricType(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(fieldFailureInfos);
                        break;
                    case UPDATE_DISPLAY_NAME:
                        // 指标变更因为字段显示名称修改
                        List<AgentModelSyncResult.FailureInfo> updateFailureInfo = handlerChangeMetricName(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(updateFailureInfo);
                        break;
                    // UPDATE_CODE is the only case that does not pass the record map, so a code
                    // change adds no change items or DSL events.
                    case UPDATE_CODE:
                        // 跟新指标code因为字段Code修改
                        List<AgentModelSyncResult.FailureInfo> updateCodeFailureInfo = handlerUpdateMetricCode(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(updateCodeFailureInfo);
                        break;
                    case FIELD_DIMENSION_TO_MEASURE:
                        // 因为字段文本到数值变换而新增指标
                        List<AgentModelSyncResult.FailureInfo> fieldDimensionFailedInfo = handlerNewMetricByChangeType(change, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
                        result.addModelFailures(fieldDimensionFailedInfo);
                        break;
                    // Other change types are ignored by this method.
                    default:
                        break;
                }
            } catch (Exception e) {
                log.error("处理变更失败，变更类型: {}", changeType, e.getMessage());
                errorMsg.append("处理变更失败：").append(changeType).append(" - ").append(e.getMessage()).append("\n");
            }

            // The check sits inside the loop, so the first failed item ends processing. Later
            // items are not applied, and edits made by earlier items stay in place.
            if (errorMsg.length() > 0) {
                return new SourceChangeResult(false, errorMsg.toString());
            }
        }
        return new SourceChangeResult(true, "");
    }

    /**
     * 因字段新增而新增指标
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerNewMetric(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap ) {
        // Metrics created for added fields are always typed NUM. The name is the field's new
        // display value and the code is the field code; a null new value throws from toString.
        metricInfoDTO metricName = new metricInfoDTO();
        metricName.setMetricType("NUM");
        metricName.setMetricName(changeItemDTO.getNewValue().toString());
        metricName.setMetricCode(changeItemDTO.getCode());
        return updateAddMetricName(metricName, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
    }

    /**
     * 指标因为字段类型从文本变为数值而新增
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerNewMetricByChangeType(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        metricInfoDTO metricName = new metricInfoDTO();
        // The metric type is taken from the change item, and the display name is read from
        // metadata by code instead of from the change values.
        metricName.setMetricType(changeItemDTO.getFieldType());
        // 从元数据中 依据code获取name
        String metricNameByCode = AgentMapper.getMetricNameByCode(changeItemDTO.getCode(), dataSourceId);
        metricName.setMetricName(metricNameByCode);
        metricName.setMetricCode(changeItemDTO.getCode());
        return updateAddMetricName(metricName, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);

    }
    /**
     * 指标因为字段删除而删除
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerDeleteMetric(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        metricInfoDTO metricName = new metricInfoDTO();
        // The name to delete is the field's old display value, so the metric is found by that name
        // in each model.
        metricName.setMetricName(changeItemDTO.getOldValue().toString());
        metricName.setMetricCode(changeItemDTO.getCode());
        return deleteMetricName(metricName, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
    }

    /**
     * 指标因为字段类型从数值变为文本删除
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerChangeMetricType(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        metricInfoDTO metricName = new metricInfoDTO();
        // 从元数据中 依据code获取name
        String metricNameByCode = AgentMapper.getMetricNameByCode(changeItemDTO.getCode(), dataSourceId);
        metricName.setMetricName(metricNameByCode);
        metricName.setMetricCode(changeItemDTO.getCode());
        return deleteMetricName(metricName, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
    }

    /**
     * 指标变更因为字段显示名称修改
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerChangeMetricName(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        metricInfoDTO metricName = new metricInfoDTO();
        // Both names are needed: the old name finds the existing metric and its references, and
        // the new name is what it becomes or merges into.
        metricName.setMetricName(changeItemDTO.getNewValue().toString());
        metricName.setMetricCode(changeItemDTO.getCode());
        //老数据名称
        metricName.setMetricNameOld(changeItemDTO.getOldValue().toString());
        metricName.setMetricType(changeItemDTO.getFieldType());
        return changeMetricName(metricName, dataModelNeedChangeIdList, dataSourceId, changeContentDTOMap);
    }

    /**
     * 跟新指标code因为字段Code修改
     * @param changeItemDTO 字段变更项
     * @param dataModelNeedChangeIdList 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id和变更记录
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> handlerUpdateMetricCode(SourceChangeItemDTO changeItemDTO, List<Long> dataModelNeedChangeIdList, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        metricInfoDTO metricName = new metricInfoDTO();
        // The old and new codes come from the change values; the item's own code field is not used
        // for this change.
        metricName.setMetricCodeOld(changeItemDTO.getOldValue().toString());
        metricName.setMetricCode(changeItemDTO.getNewValue().toString());
        return changeMetricCode(metricName, dataModelNeedChangeIdList, dataSourceId);
    }

    /**
     * 判断是否有引用当前数据源的数据模型
     * 元数据的变更只关注数据模型 而且数据源和数据模型也是一对多的关系 所以 尽可能的在第一步就返回中断
     * @return 返回引用当前数据源的数据模型id
     */
    public static List<Long> dataModelIds(Long dataSourceId) {
        // A null source id returns an empty list without querying; otherwise the AgentMapper list
        // is returned as is.
        if (dataSourceId == null) {
            return Collections.emptyList();
        }
        List<Long> dataModelIdList = AgentMapper.getDataSourceList(dataSourceId);
        return dataModelIdList;
    }


    /**
     * 该方法是指标修改名称入口方法
     * @param metricInfoDTO1 指标信息类
     * @param dataModelIds 数据模型id
     * @param dataSourceId 数据源id
     * @param changeContentDTOMap 数据模型id对应变更记录
     * @return 该数据模型对应失败的结果
     */
    public static List<AgentModelSyncResult.FailureInfo> changeMetricName(metricInfoDTO metricInfoDTO1, List<Long> dataModelIds, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Failures are collected per model, and one model's exception does not stop the loop over
        // the others.
        List<AgentModelSyncResult.FailureInfo> failureInfos = new ArrayList<>(16);
        if (dataModelIds == null || dataModelIds.isEmpty()) {
            return failureInfos;
        }
        for (Long dataModelId : dataModelIds) {
            try {
                //1、获取cbi_dimension_config表id
                Long dimensionConfigIds = AgentMapper.getDimensionConfigIds(dataModelId);
                //2、获取指标名称和指标id
                Map<String, Long> metricModelInfoMap = AgentMapper.getAllMetricInfoByDataModelId(dimensionConfigIds);
                //3、获取计算指标的内容
                List<computerMetricInfo> computerMetricInfoList = AgentMapper.getComputerMetricInfo(dimensionConfigIds);
                //4、获取当前指标的比较对象
                Map<Long, String> reachNameMap = AgentMapper.getReachName(dimensionConfigIds);
                // 获取需要修改的原指标id
                Long entryId = metricModelInfoMap.get(metricInfoDTO1.getMetricNameOld());
                //获取指标字段的数据源集合大小
                int joinDataSourceSize = AgentMapper.getJoinDataSourceSize(entryId);
                // Case 1: the new name already belongs to another metric, so the field is merged
                // into that metric instead of being renamed. With a single-source old metric,
                // references and computed metrics are adjusted below. With several sources, only
                // this source's link is removed from the old metric.
                if (!metricModelInfoMap.isEmpty() && metricModelInfoMap.containsKey(metricInfoDTO1.getMetricName())) {
                    //如果要改的名称已存在在指标模型指标配置里
                    //获取已存在的同名指标id
                    Long entryIdNew = metricModelInfoMap.get(metricInfoDTO1.getMetricName());
                    //获取同名指标的数据源集合大小
                    int joinDataSourceSizeNew = AgentMapper.getJoinDataSourceSize(entryIdNew);
                    //原指标是单数据源
                    if (joinDataSourceSize == 1) {
                        // 是否能够被其他指标引用到
                        for (Map.Entry<Long, String> entry : reachNameMap.entrySet()){
                            // Metrics whose comparison target is the old name have their compare
                            // settings reset by updateMetricCompare. An UPDATECONFIG DSL event is
                            // then queued under the compare name read back afterwards.
                            if (metricInfoDTO1.getMetricNameOld().equals(entry.getValue())) {
                                // 调用函数 更新该指标的引用
                                AgentMapper.updateMetricCompare(dimensionConfigIds, entry.getKey());
                                // 查询并将相关的指标dsl规则添加到变更列表上
                                String compareName = AgentMapper.getMetricCompareName(dimensionConfigIds, entry.getKey());
                                // computeIfAbsent creates a record with both lists when the model
                                // has none yet, so the add calls below always find a list.
                                final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                    SourceChangeContentDTO newDTO = new SourceChangeContentDTO();
                                    newDTO.setDataModelId(k);
                                    newDTO.setChanges(new ArrayList<>());
                                    newDTO.setDslRuleChanges(new ArrayList<>());
                                    return newDTO;
                                });
                                dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, compareName, DataModelChangeEvent.ChangeType.UPDATECONFIG));
                            }
                        }
                        // With computed metrics present, work happens only for a computed metric
                        // named like the new name. That metric is deleted, the old metric is
                        // renamed to the new name, and delete plus rename items and events are
                        // queued. Without computed metrics, the old metric is deleted instead and
                        // this source is appended to the same-named metric at position
                        // joinDataSourceSizeNew + 1.
                        if (computerMetricInfoList != null && !computerMetricInfoList.isEmpty()) {
                            //新名称是否为计算指标名称
                            for (computerMetricInfo str : computerMetricInfoList){
                                if (str.getComputerName().equals(metricInfoDTO1.getMetricName())) {
                                    //1、删除与新名称同名的计算指标
                                    AgentMapper.deleteMetricModelInfoByName(str.getEntryId(), dataSourceId);
                                    //2、将新对象指标名称从老对象指标名称进行替换
                                    AgentMapper.updateMetricNameByDataSourceChangeName(metricInfoDTO1.getMetricName(), metricInfoDTO1.getMetricNameOld(), dimensionConfigIds);
                                    final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                        SourceChangeContentDTO newDTO = new SourceChangeContentDTO();
                                        newDTO.setDataModelId(k);
                                        newDTO.setChanges(new ArrayList<>());
                                        newDTO.setDslRuleChanges(new ArrayList<>());
                                        return newDTO;
                                    });
                                    dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.DELETE_METRIC, metricInfoDTO1.getMetricCode(), metricInfoDTO1.getMetricNameOld(), null, null, "measure", "measure", entryIdNew));
                                    dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, str.getComputerName(), DataModelChangeEvent.ChangeType.DELETE));
                                    dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.UPDATE_DISPLAY_NAME, metricInfoDTO1.getMetricCode(), metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName(), null, "measure", "measure", entryId));
                                    dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName(), DataModelChangeEvent.ChangeType.UPDATENAME));
                                }
                            }
                        } else {
                            //单数据源且不属于计算指标的情况
                            //1、需要改的指标是单数据源且不属于计算指标，那么删除该指标
                            AgentMapper.deleteMetricModelInfoByName(entryId, dataSourceId);
                            //2、新指标添加数据源Id、Code关系到原有的指标上
                            AgentMapper.addDataSourceToMetric(entryIdNew, metricInfoDTO1.getMetricCode(), dataSourceId, joinDataSourceSizeNew + 1);
                            // The record marks the old name as deleted. Its DELETE_METRIC item
                            // carries entryIdNew, the id of the metric that now holds the source.
                            final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                SourceChangeContentDTO newDTO = new SourceChangeContentDTO();
                                newDTO.setDataModelId(k);
                                newDTO.setChanges(new ArrayList<>());
                                newDTO.setDslRuleChanges(new ArrayList<>());
                                return newDTO;
                            });
                            dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.DELETE_METRIC, metricInfoDTO1.getMetricCode(), metricInfoDTO1.getMetricNameOld(), null, null, "measure", "measure", entryIdNew));
                            dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, metricInfoDTO1.getMetricNameOld(), DataModelChangeEvent.ChangeType.DELETE));
                        }
                    } else if (joinDataSourceSize > 1) {
                        //需要改的指标是多数据源的指标
                        //删除Json中需要删除的指标data_source_id、data_source_name、indicator_name
                        AgentMapper.deleteJoinMessageConfig(entryId, dataSourceId);
                    }
                }

                // Case 2: the new name is free. The map is not refreshed after case 1, so at most
                // one case runs per model. A source count that is neither 1 nor greater than 1
                // changes nothing.
                if (!metricModelInfoMap.containsKey(metricInfoDTO1.getMetricName())) {
                    //如果要改的名称在指标模型指标配置里不存在
                    if (joinDataSourceSize == 1) {
                        //1、需要改的指标是单数据源，那么修改指标名称
                        AgentMapper.updateMetricNameByDataSourceChangeName(metricInfoDTO1.getMetricName(), metricInfoDTO1.getMetricNameOld(), dimensionConfigIds);
                        final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                            SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                            newDto.setDataModelId(k);
                            newDto.setChanges(new ArrayList<>());
                            newDto.setDslRuleChanges(new ArrayList<>());
                            return newDto;
                        });
                        // The rename is recorded both as an UPDATE_DISPLAY_NAME item for the
                        // metric and as an UPDATENAME DSL event from old to new name.
                        dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.UPDATE_DISPLAY_NAME, metricInfoDTO1.getMetricCode(), metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName(), null, "measure", "measure", entryId));
                        dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName(), DataModelChangeEvent.ChangeType.UPDATENAME));
                        //2、更新计算指标的indicator_computer中的名称字段
                        if (computerMetricInfoList != null && !computerMetricInfoList.isEmpty()) {

                            //计算指标公式中是否引用了原指标名称
                            for (computerMetricInfo str : computerMetricInfoList) {
                                // Formulas are rewritten only where the old name is a
                                // whitespace-separated token. Example: "Sales + Cost" with Sales
                                // renamed Revenue becomes "Revenue + Cost", while "Sales2 + Cost"
                                // is left alone.
                                if (containsAsSpaceSeparatedWord(str.getIndicatorComputer(), metricInfoDTO1.getMetricNameOld())) {
                                    String newIndicatorComputer = replaceSpaceSeparatedWord(str.getIndicatorComputer(), metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName());
                                    log.info("newIndicatorComputer:{}", newIndicatorComputer);
                                    // Both the current and the rewritten formula are passed, so
                                    // the update targets this computed metric's stored formula
                                    // text.
                                    AgentMapper.updateMetricModelInfoByName(str.getEntryId(), str.getIndicatorComputer(), newIndicatorComputer);
                                }
                            }
                        }
                        // 是否能够被其他指标引用到
                        for (Map.Entry<Long, String> entry : reachNameMap.entrySet()){
                            // Here compare references to the old name are renamed in place rather
                            // than reset as in case 1. An UPDATECONFIG event is added to the
                            // record obtained above for this model.
                            if (metricInfoDTO1.getMetricNameOld().equals(entry.getValue())) {
                                // 调用函数 更新该指标的引用
                                AgentMapper.updateMetricCompareName(dimensionConfigIds, entry.getKey(), metricInfoDTO1.getMetricNameOld(), metricInfoDTO1.getMetricName());
                                // 查询并将相关的指标dsl规则添加到变更记录中
                                String compareName = AgentMapper.getMetricCompareName(dimensionConfigIds, entry.getKey());
                                dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, compareName, DataModelChangeEvent.ChangeType.UPDATECONFIG));
                            }
                        }
                    } else if (joinDataSourceSize > 1) {
                        //需要改的指标是多数据源的指标
                        //1、删除Json中需要删除的指标data_source_id、data_source_name、indicator_name
                        AgentMapper.deleteJoinMessageConfig(entryId, dataSourceId);
                        //2、新增一条指标
                        //获取指标配置config_json下所有的指标
                        int metricSize = AgentMapper.getMetricSize(dimensionConfigIds);
                        //获取所有指标code，code重复时在后面追加数字后缀
                        List<String> metricCodeList = AgentMapper.getMetricCode(dimensionConfigIds);
                        // With several sources the field splits off: its link has been removed
                        // from the shared metric, and a new metric is created under the new name
                        // with a code kept unique below.
                        String metricCode = metricInfoDTO1.getMetricCode();
                        // An effectively final copy for the lambdas below, because metricCode is
                        // reassigned.
                        String metricFinalCode = metricInfoDTO1.getMetricCode();
                        if (!metricCodeList.contains(metricCode)) {
                            metricCode = metricInfoDTO1.getMetricCode();
                        } else {
                            // 筛选匹配前缀的条目
                            List<String> prefixMatches = metricCodeList.stream()
                                    .filter(code -> code.startsWith(metricFinalCode + "_"))
                                    .collect(Collectors.toList());
                            // Always true in this branch, so the bare code joins the candidates
                            // and counts as suffix 0.
                            if (metricCodeList.contains(metricCode)) {
                                prefixMatches.add(metricCode);
                            }
                            // 提取后缀数字并找出最大值
                            int maxSuffix = prefixMatches.stream()
                                    .map(code -> {
                                        // Strips the code and an optional underscore from the
                                        // start, leaving the numeric suffix. A prefix match with a
                                        // non-numeric suffix makes parseInt throw, which becomes
                                        // this model's failure entry.
                                        String suffixStr = code.replaceFirst((metricFinalCode) + "_?", "");
                                        return suffixStr.isEmpty() ? 0 : Integer.parseInt(suffixStr);
                                    })
                                    .max(Integer::compareTo)
                                    .orElse(0);  // 无匹配时默认最大值为0
                            // Numbering continues after the highest suffix rather than filling
                            // gaps: codes amt, amt_1 and amt_3 give amt_4.
                            metricCode = metricCode + "_" + (maxSuffix + 1);
                        }
                        //3、插入指标
                        Long entryIdNew = AgentMapper.addDataModelMetricInfo(dimensionConfigIds, metricSize, metricInfoDTO1.getMetricName(), metricInfoDTO1.getMetricType(), metricCode, dataSourceId);
                        //4、新指标添加数据源Id、Code关系
                        AgentMapper.addDataSourceToMetric(entryIdNew, metricInfoDTO1.getMetricCode(), dataSourceId, 1);
                        //5、记录新增指标的变更
                        final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                            SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                            newDto.setDataModelId(k);
                            newDto.setChanges(new ArrayList<>());
                            return newDto;
                        });
                        // The NEW_ADD_METRIC item uses the possibly suffixed code, while the data
                        // source link above was written with the original field code. A record
                        // created by this computeIfAbsent has no DSL rule list.
                        dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.NEW_ADD_METRIC, metricCode, null, metricInfoDTO1.getMetricName(), null, "measure", "measure", entryIdNew));
                    }
                }
            } catch (Exception e) {
                // The reason is the first stack frame plus the message; the exception is kept per
                // model so the loop continues with the next model.
                failureInfos.add(new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause" + e.getMessage(), MODEL));
            }
        }
        return failureInfos;
    }


    /**
     * 跟新指标code因为字段Code修改
     * @param metricInfoDTO1 指标信息类
     * @param dataModelIds 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @return 变更失败记录，无数据模型时为null
     */
    public static List<AgentModelSyncResult.FailureInfo> changeMetricCode(metricInfoDTO metricInfoDTO1, List<Long> dataModelIds, Long dataSourceId){
        // Returns null rather than an empty list when no models are given; the dispatcher always
        // calls it with a non-empty list.
        if (dataModelIds == null || dataModelIds.isEmpty()) {
            return null;
        }
        List<AgentModelSyncResult.FailureInfo> failureInfos = new ArrayList<>();
        for (Long dataModelId : dataModelIds) {
            try {
                //1、获取cbi_dimension_config表id
                Long dimensionConfigIds = AgentMapper.getDimensionConfigIds(dataModelId);
                //2、获取指标名称和指标id
                Map<String, Long> metricModelInfoMap = AgentMapper.getAllMetricInfoByDataModelId(dimensionConfigIds);
                // 通过指标Code获取对应的显示名称
                String metricName = AgentMapper.getMetricNameByCode(metricInfoDTO1.getMetricCode(), dataSourceId);
                // 获取需要更新的指标 entryId
                Long entryId = metricModelInfoMap.get(metricName);
                // 更新指标code
                AgentMapper.updateMetricCodeByDataSourceChangeCode(entryId, metricInfoDTO1.getMetricCode(),metricInfoDTO1.getMetricCodeOld());
            } catch (Exception e) {
                // Same per-model failure format as the other handlers; other models are still
                // updated.
                failureInfos.add(new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause" + e.getMessage(), MODEL));
            }
        }
        return failureInfos;
    }


    /**
     * 指标因为字段删除而删除
     * 如果关系JSON中数据源已经不存在，就需要删除
     * 如果关系Json中只有一个数据源就很简单直接删除指标
     * 所以不管怎么样，删除指标必然需要获取 数据源Id dataSourceId 实体的 entryId
     * 1、如果指标模型中存在就删除
     * 2、不存在就不用管了
     * @param metricInfoDTO1 指标信息类
     * @param dataModelIds 需要变更的数据模型
     * @param dataSourceId 数据源id
     * @return 变更失败记录
     */
    public static List<AgentModelSyncResult.FailureInfo> deleteMetricName(metricInfoDTO metricInfoDTO1, List<Long> dataModelIds, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        List<AgentModelSyncResult.FailureInfo> failureInfoList = new ArrayList<>(16);
        if (dataModelIds == null || dataModelIds.isEmpty()) {
            return failureInfoList;
        }
        for (Long dataModelId : dataModelIds) {
            try {
                //1、获取cbi_dimension_config表id
                Long dimensionConfigIds = AgentMapper.getDimensionConfigIds(dataModelId);
                //2、获取指标名称和指标id
                Map<String, Long> metricModelInfoMap = AgentMapper.getAllMetricInfoByDataModelId(dimensionConfigIds);
                //3、获取计算指标的内容
                List<computerMetricInfo> computerMetricInfoList = AgentMapper.getComputerMetricInfo(dimensionConfigIds);

                // reachNameMap maps a metric entry to the metric name it compares against.
                // compareTarget maps entries to a target code, which is resolved to a name so both
                // kinds of reference can be matched by name below.
                Map<Long, String> reachNameMap = AgentMapper.getReachName(dimensionConfigIds);
                    //4、获取当前指标的比较对象
                    Map<Long, String> compareTarget = AgentMapper.getCompareTargetCode(dimensionConfigIds);
                    Map<Long, String> compareNameTarget = new HashMap<>(16);
                    for (Map.Entry<Long, String> entry : compareTarget.entrySet()) {
                        // 指标 Code
                        String compareTargetCode = entry.getValue();
                        // 根据当前指标Code 获取指标Name
                        String compareName = AgentMapper.getMetricNameByCompareTargetCode(compareTargetCode, dimensionConfigIds);
                        compareNameTarget.put(entry.getKey(), compareName);
                    }

                    // 需要查找的指标id和指标名称
                    Long entryId = metricModelInfoMap.get(metricInfoDTO1.getMetricName());

                    //获取指标字段的数据源集合大小
                    int joinDataSourceSize = AgentMapper.getJoinDataSourceSize(entryId);
                    // A single-source metric is removed entirely after everything that depends on
                    // it is cleaned up; with several sources only this source's link is removed.
                    if (joinDataSourceSize == 1) {
                        //1、删除计算指标表中和该指标相关的计算指标
                        if (computerMetricInfoList != null && !computerMetricInfoList.isEmpty()) {
                            //计算指标公式中是否引用了该指标名称
                            for (computerMetricInfo str : computerMetricInfoList){
                                // Each computed metric whose formula contains the name as a
                                // whitespace-separated token is deleted, with its own
                                // DELETE_METRIC item and DELETE event.
                                if (containsAsSpaceSeparatedWord(str.getIndicatorComputer(), metricInfoDTO1.getMetricName())) {
                                    AgentMapper.deleteMetricModelInfoByName(str.getEntryId(), dataSourceId);
                                    SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                        SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                                        newDto.setDataModelId(k);
                                        newDto.setChanges(new ArrayList<>());
                                        newDto.setDslRuleChanges(new ArrayList<>());
                                        return newDto;
                                    });
                                    dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, str.getComputerName(), DataModelChangeEvent.ChangeType.DELETE));
                                    dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.DELETE_METRIC, str.getComputerCode(), str.getComputerName(), null, null, "measure", "measure", str.getEntryId()));
                                }
                            }
                        }
                        // 是否能够被其他指标引用到
                        for (Map.Entry<Long, String> entry : reachNameMap.entrySet()) {
                            // Entries comparing against the deleted name have their compare
                            // settings reset, and an UPDATECONFIG event is queued for each.
                            if (metricInfoDTO1.getMetricName().equals(entry.getValue())) {
                                // 调用函数 更新该指标的引用
                                AgentMapper.updateMetricCompare(dimensionConfigIds, entry.getKey());
                                // 查询并将相关的指标dsl规则添加到变更记录中
                                String compareName = AgentMapper.getMetricCompareName(dimensionConfigIds, entry.getKey());
                                SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                    SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                                    newDto.setDataModelId(k);
                                    newDto.setChanges(new ArrayList<>());
                                    newDto.setDslRuleChanges(new ArrayList<>());
                                    return newDto;
                                });
                                dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, compareName, DataModelChangeEvent.ChangeType.UPDATECONFIG));
                            }
                        }
                        for (Map.Entry<Long, String> entry : compareNameTarget.entrySet()) {
                            // Entries whose target code resolves to the deleted name are reset
                            // through updateMetricRiskCompare instead, and also queue an
                            // UPDATECONFIG event each.
                            if (metricInfoDTO1.getMetricName().equals(entry.getValue())) {
                                // 调用函数 更新该指标的引用
                                AgentMapper.updateMetricRiskCompare(dimensionConfigIds, entry.getKey());
                                // 查询并将相关的指标dsl规则添加到变更记录中
                                String compareName = AgentMapper.getMetricCompareName(dimensionConfigIds, entry.getKey());
                                SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                                    SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                                    newDto.setDataModelId(k);
                                    newDto.setChanges(new ArrayList<>());
                                    newDto.setDslRuleChanges(new ArrayList<>());
                                    return newDto;
                                });
                                dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, compareName, DataModelChangeEvent.ChangeType.UPDATECONFIG));
                            }
                        }
                        //2、删除原来的指标
                        AgentMapper.deleteMetricModelInfoByName(entryId, dataSourceId);
                        // The metric itself is recorded last, as a DELETE_METRIC item with its
                        // entry id and a DELETE event under its name.
                        final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                            SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                            newDto.setDataModelId(k);
                            newDto.setChanges(new ArrayList<>());
                            newDto.setDslRuleChanges(new ArrayList<>());
                            return newDto;
                        });
                        dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.DELETE_METRIC, metricInfoDTO1.getMetricCode(), metricInfoDTO1.getMetricName(), null, null, "measure", "measure", entryId));
                        dto.getDslRuleChanges().add(new DataModelChangeEvent(dataModelId, metricInfoDTO1.getMetricName(), DataModelChangeEvent.ChangeType.DELETE));
                        // 删除大额有效指标中的指标
                        Optional<String> metricKey = AgentMapper.queryMetricKeyByEntryId(entryId);
                        if (metricKey.isPresent()){
                            QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
                            DynamicObject dimensionAttr = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey(), new QFilter[]{qFilter});
                            String effectiveIndicator = dimensionAttr.getString("largeeffindicators_tag");
                            Set<String> effectiveIndicators = extractPairs(effectiveIndicator);
                            if (effectiveIndicators.remove(metricKey.get())){
                                // The list is rebuilt from a set, so its original order and any
                                // repeated keys are not kept.
                                dimensionAttr.set("largeeffindicators_tag", String.join(",", effectiveIndicators));
                                SaveServiceHelper.save(new DynamicObject[]{dimensionAttr});
                            }
                        }
                    } else if (joinDataSourceSize > 1) {
                        //需要改的指标是多数据源的指标
                        //删除Json中需要删除的指标data_source_id、data_source_name、indicator_name
                        AgentMapper.deleteJoinMessageConfig(entryId, dataSourceId);
                    }
            } catch (Exception e) {
                // Same per-model failure format as changeMetricName; the next model is still
                // processed.
                failureInfoList.add(new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause" + e.getMessage(), MODEL));
            }
        }
        return failureInfoList;
    }

    /**
     * 因字段新增而新增指标
     * 如果指标模型指标存在 那么将数据源关系添加到该指标上
     * 如果指标模型指标不存在 添加指标
     *
     * @param metricName 指标信息
     * @param dataSourceId 数据源id
     */
    public static List<AgentModelSyncResult.FailureInfo> updateAddMetricName(metricInfoDTO metricName, List<Long> dataModelIds, Long dataSourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        List<AgentModelSyncResult.FailureInfo> failureInfoList = new ArrayList<>();
        if (dataModelIds == null || dataModelIds.isEmpty()) {
            return failureInfoList;
        }
        for (Long dataModelId : dataModelIds) {
            try {
                //1、获取cbi_dimension_config表id
                Long dimensionConfigIds = AgentMapper.getDimensionConfigIds(dataModelId);
                //2、获取指标名称和指标id
                Map<String, Long> metricModelInfoMap = AgentMapper.getAllMetricInfoByDataModelId(dimensionConfigIds);
                // A model whose metric config is empty gets no change at all, not even a first
                // metric.
                if (!metricModelInfoMap.isEmpty()){
                    // If a metric with this name already exists, this source is attached to it at
                    // position size + 1 after its current sources. No change record is written for
                    // that case.
                    if (metricModelInfoMap.containsKey(metricName.getMetricName())){
                        //获取已存在指标的id
                        Long entryId = metricModelInfoMap.get(metricName.getMetricName());
                        //获取数据源集合大小
                        int joinDataSourceSize = AgentMapper.getJoinDataSourceSize(entryId);
                        //1、如果指标模型中存在就添加数据源Id、Code关系到原有的指标上
                        AgentMapper.addDataSourceToMetric(entryId,metricName.getMetricCode(),dataSourceId,joinDataSourceSize + 1);
                    }

                    if (!metricModelInfoMap.containsKey(metricName.getMetricName())){
                        //2、如果指标模型不存在就添加指标到config_json下
                        //获取指标config_json下所有的指标
                        int metricSize = AgentMapper.getMetricSize(dimensionConfigIds);
                        //获取所有指标code，code重复时在后面追加数字后缀
                        List<String> metricCodeList = AgentMapper.getMetricCode(dimensionConfigIds);
                        String metricCode = metricName.getMetricCode();
                        String metricFinalCode = metricName.getMetricCode();
                        // Same suffix scheme as in changeMetricName: with qty and qty_2 already
                        // used, the new metric gets code qty_3.
                        if (!metricCodeList.contains(metricCode)) {
                            metricCode = metricName.getMetricCode();
                        } else {
                            // 筛选匹配前缀的条目
                            List<String> prefixMatches = metricCodeList.stream()
                                    .filter(code -> code.startsWith((metricFinalCode) + "_"))
                                    .collect(Collectors.toList());
                            if (metricCodeList.contains(metricCode)) {
                                prefixMatches.add(metricCode);
                            }
                            // 提取后缀数字并找出最大值
                            int maxSuffix = prefixMatches.stream()
                                    .map(code -> {
                                        String suffixStr = code.replaceFirst((metricFinalCode) + "_?", "");
                                        return suffixStr.isEmpty() ? 0 : Integer.parseInt(suffixStr);
                                    })
                                    .max(Integer::compareTo)
                                    .orElse(0);  // 无匹配时默认最大值为0
                            metricCode = metricCode + "_" + (maxSuffix + 1);
                        }
                        //插入指标
                        Long entryId = AgentMapper.addDataModelMetricInfo(dimensionConfigIds, metricSize, metricName.getMetricName(), metricName.getMetricType(), metricCode, dataSourceId);
                        //新指标添加数据源Id、Code关系
                        AgentMapper.addDataSourceToMetric(entryId,metricName.getMetricCode(),dataSourceId,1);
                        // A record created here has no DSL rule list, and no DSL event is queued
                        // for a new metric; only the NEW_ADD_METRIC item is added.
                        final SourceChangeContentDTO dto = changeContentDTOMap.computeIfAbsent(dataModelId, k -> {
                            SourceChangeContentDTO newDto = new SourceChangeContentDTO();
                            newDto.setDataModelId(k);
                            newDto.setChanges(new ArrayList<>());
                            return newDto;
                        });
                        dto.getChanges().add(new SourceChangeItemDTO(SourceChangeType.NEW_ADD_METRIC, metricCode, null, metricName.getMetricName(), null, "measure", "measure", entryId));
                    }
                }
            } catch (Exception e) {
                // Failures keep the model id and first stack frame, and the loop continues with
                // the next model.
                failureInfoList.add(new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause" + e.getMessage(), MODEL));
            }
        }
        return failureInfoList;
    }

    /**
     * 判断文本中title是否单独存在
     */
    public static boolean containsAsSpaceSeparatedWord(String text, String word) {
        // Exact, case-sensitive token match after splitting on whitespace. "a+b" is one token, so
        // a name joined to operators without spaces is not found.
        if (text == null || word == null)
            return false;
        // Trimming first keeps leading whitespace from producing an empty first token.
        String[] words = text.trim().split("\\s+");
        for (String w : words) {
            if (word.equals(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 替换文本中的title（单独存在）
     */
    public static String replaceSpaceSeparatedWord(String text, String oldName, String newName) {
        // Any null argument returns the text unchanged, which is null when the text itself is
        // null.
        if (text == null || oldName == null || newName == null)
            return text;
        // 分割文本时保留空白字符
        String[] tokens = text.split("(?<=\\s)|(?=\\s)");
        // 动态构建正则表达式（处理边界情况）
        String pattern = "(?<=^|\\s)" + Pattern.quote(oldName) + "(?=\\s|$)";
        return text.replaceAll(pattern, Matcher.quoteReplacement(newName));
    }
}
