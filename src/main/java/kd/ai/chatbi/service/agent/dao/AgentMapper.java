/*
 * Reads and edits the metrics of a data model's semantic configuration, plus a few agent-side
 * records: data model bindings, drill-down dimensions and recommended questions. Read paths query
 * the metric entry table directly with SQL and go through metricRows, which always orders rows by
 * fseq, so "first" in any lookup means lowest fseq. Single-column edits such as renames and
 * clearing references run as SQL UPDATEs. Structural edits, such as adding or removing a metric or
 * one of its data source mappings, load the whole semantic document through loadSemanticByEntry,
 * change its entry collections in memory and save the document once.
 */
package kd.ai.chatbi.service.agent.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.MetricDataModelDTO;
import kd.ai.chatbi.common.entity.computerMetricInfo;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据模型语义配置（指标）与智能体相关表的数据访问。
 * 指标是语义配置单（cbi_datamodel_semcnf）分录 t_cbi_datamodel_cnfd 的行，其子分录记录指标取数的数据源与字段。
 * 方法中的 dimCfgId 即模型语义配置单的 id。
 */
public class AgentMapper {

    private static final String METRIC_TABLE = "t_cbi_datamodel_cnfd";
    private static final String METRIC_ENTRY = "entryentity1";
    private static final String JOIN_ENTRY = "subentryentity";
    private static final String CALCULATE = "calculate";
    private static final String ANALYSIS_DIMENSION = "analysisdimension";

    private AgentMapper() {
    }

    // ---------------- 数据模型与数据源

    /**
     * 引用该数据源的数据模型（经日期聚合配置中登记的数据源）
     */
    public static List<Long> getDataSourceList(Long dataSourceId) {
        // Step one finds the config rows registered for this data source; step two maps those
        // config ids to data models through the aggregation date config entity.
        List<Long> confIds = DB.query(CBIConstant.DB_ROUTE, "select fid from t_cbi_datasource_config where fdatasourceid = ?",
                new Object[]{dataSourceId}, rs -> {
                    List<Long> ids = new ArrayList<>(8);
                    while (rs.next()) {
                        ids.add(rs.getLong("fid"));
                    }
                    return ids;
                });
        // With no config rows there is nothing to filter on, so the second query is skipped and
        // the result is an empty mutable list.
        if (confIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        String dataModel = DataSourceNDimensionConfigEnum.DATA_MODEL.getKey();
        DynamicObjectCollection confs = QueryServiceHelper.query(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(),
                dataModel, new QFilter[]{new QFilter("id", "in", confIds)});
        // The set drops data models referenced by several configs and keeps first-seen order; a
        // zero id means no model is set and is skipped.
        LinkedHashSet<Long> dataModelIds = new LinkedHashSet<>();
        for (DynamicObject conf : confs) {
            long id = conf.getLong(dataModel);
            if (id != 0) {
                dataModelIds.add(id);
            }
        }
        return new ArrayList<>(dataModelIds);
    }

    /**
     * 智能体绑定的数据模型 id，智能体不存在或未绑定时为 null
     */
    public static Long getDataModelIdByAgentId(Long agentId) {
        Long dataModelId = DB.query(CBIConstant.DB_ROUTE, "select fdatamodel from t_cbi_agent_base where fid = ?",
                new Object[]{agentId}, rs -> rs.next() ? rs.getLong("fdatamodel") : null);
        // A zero in fdatamodel is treated the same as a missing agent row, so callers only need to
        // check for null.
        return dataModelId == null || dataModelId == 0L ? null : dataModelId;
    }

    /**
     * 数据模型的语义配置单 id，没有时为 null
     */
    public static Long getDimensionConfigIds(Long dataModelId) {
        DynamicObject semantic = QueryServiceHelper.queryOne(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(), "id",
                new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        return semantic == null ? null : semantic.getLong("id");
    }

    /**
     * 数据源字段编码对应的显示名称
     */
    public static String getMetricNameByCode(String fieldCode, Long dataSourceId) {
        // The code may match either ffieldcode or fcode; when several rows match, the one with the
        // lowest fseq gives the name.
        String sql = "select fdisplayname from t_cbi_datasource_meta where fid = ? and (ffieldcode = ? or fcode = ?) order by fseq";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId, fieldCode, fieldCode},
                rs -> rs.next() ? rs.getString("fdisplayname") : null);
    }

    // ---------------- 指标查询

    /**
     * 指标名称 -> 分录 id（同名时取先出现的）
     */
    public static Map<String, Long> getAllMetricInfoByDataModelId(Long dimCfgId) {
        Map<String, Long> result = new LinkedHashMap<>(16);
        for (Map<String, Object> row : metricRows(dimCfgId)) {
            // Example: rows "Revenue" (entry 11, fseq 1) and "Revenue" (entry 12, fseq 2) give
            // Revenue -> 11, because putIfAbsent keeps the first row in fseq order.
            result.putIfAbsent((String) row.get("findicator_name"), (Long) row.get("fentryid"));
        }
        return result;
    }

    public static List<computerMetricInfo> getComputerMetricInfo(Long dimCfgId) {
        List<computerMetricInfo> result = new ArrayList<>(8);
        for (Map<String, Object> row : metricRows(dimCfgId)) {
            // Only metrics whose measure type is exactly "calculate" are returned; original
            // metrics and rows with a null type are skipped.
            if (CALCULATE.equals(row.get("fmeasuretype"))) {
                computerMetricInfo info = new computerMetricInfo();
                info.setEntryId((Long) row.get("fentryid"));
                info.setComputerName((String) row.get("findicator_name"));
                info.setComputerCode((String) row.get("findicatorkey"));
                info.setIndicatorComputer((String) row.get("findicator_computer"));
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 分录 id -> 目标值指标名称（只含有目标值的指标）
     */
    public static Map<Long, String> getReachName(Long dimCfgId) {
        return metricColumn(dimCfgId, "freach_name");
    }

    /**
     * 分录 id -> 风险预警对比目标的指标编码（只含有对比目标的指标）
     */
    public static Map<Long, String> getCompareTargetCode(Long dimCfgId) {
        return metricColumn(dimCfgId, "fcomparetarget");
    }

    /**
     * The code is matched against findicatorkey, not against the compare-target column; see
     * metricByCode for how ties and null are handled.
     */
    public static String getMetricNameByCompareTargetCode(String code, Long dimCfgId) {
        Map<String, Object> row = metricByCode(code, dimCfgId);
        return row == null ? null : (String) row.get("findicator_name");
    }

    /**
     * 指标的名称（其引用被改动的那个指标）
     */
    public static String getMetricCompareName(Long dimCfgId, Long entryId) {
        // The lookup uses both the config id and the entry id, so an entry from another config
        // yields null.
        return DB.query(CBIConstant.DB_ROUTE, "select findicator_name from " + METRIC_TABLE + " where fid = ? and fentryid = ?",
                new Object[]{dimCfgId, entryId}, rs -> rs.next() ? rs.getString("findicator_name") : null);
    }

    /**
     * Loads every metric row just to count them; the count is what addDataModelMetricInfo expects
     * as metricSize.
     */
    public static int getMetricSize(Long dimCfgId) {
        return metricRows(dimCfgId).size();
    }

    public static List<String> getMetricCode(Long dimCfgId) {
        // Keys come in fseq order and may include nulls for metrics without a key.
        return metricRows(dimCfgId).stream().map(row -> (String) row.get("findicatorkey")).collect(Collectors.toList());
    }

    public static Optional<String> queryMetricKeyByEntryId(Long entryId) {
        String key = DB.query(CBIConstant.DB_ROUTE, "select findicatorkey from " + METRIC_TABLE + " where fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? rs.getString("findicatorkey") : null);
        // A missing row and an empty key both give Optional.empty(); a key made only of spaces is
        // still returned.
        return Optional.ofNullable(key).filter(k -> !k.isEmpty());
    }

    /**
     * 已保存的指标：分录 id -> 指标信息
     */
    public static Map<Long, MetricDataModelDTO> getMetricDataModelByDataModelId(Long dataModelId) {
        Map<Long, MetricDataModelDTO> result = new LinkedHashMap<>(16);
        // A data model without a semantic config resolves to a null config id, and metricRows
        // turns that into an empty map.
        for (Map<String, Object> row : metricRows(getDimensionConfigIds(dataModelId))) {
            MetricDataModelDTO dto = new MetricDataModelDTO();
            dto.setEntryId((Long) row.get("fentryid"));
            dto.setMetricCode((String) row.get("findicatorkey"));
            dto.setDisplayName((String) row.get("findicator_name"));
            dto.setMeasureType((String) row.get("fmeasuretype"));
            dto.setFieldType((String) row.get("findex_type"));
            result.put(dto.getEntryId(), dto);
        }
        return result;
    }

    /**
     * Runs two queries: first data model to config id, then a scan of all metric rows for the
     * first matching key.
     */
    public static Long getEntryIdByMetricCode(String code, Long dataModelId) {
        Map<String, Object> row = metricByCode(code, getDimensionConfigIds(dataModelId));
        return row == null ? null : (Long) row.get("fentryid");
    }

    public static String getMetricNameIdByMetricCode(String code, Long dataModelId) {
        Map<String, Object> row = metricByCode(code, getDimensionConfigIds(dataModelId));
        return row == null ? null : (String) row.get("findicator_name");
    }

    // ---------------- 指标修改

    /**
     * 清除指标的目标值引用（被引用的指标已删除或并入其他指标）
     */
    public static void updateMetricCompare(Long dimCfgId, Long entryId) {
        // Writes an empty string rather than NULL, which metricColumn then treats the same as
        // having no target.
        DB.execute(CBIConstant.DB_ROUTE, "update " + METRIC_TABLE + " set freach_name = '' where fid = ? and fentryid = ?",
                new Object[]{dimCfgId, entryId});
    }

    /**
     * 指标的目标值引用随被引用指标改名
     */
    public static void updateMetricCompareName(Long dimCfgId, Long entryId, String oldName, String newName) {
        // The old name acts as a guard: the row changes only if it still points at oldName, so a
        // repeated or stale call is a no-op.
        DB.execute(CBIConstant.DB_ROUTE, "update " + METRIC_TABLE + " set freach_name = ? where fid = ? and fentryid = ? and freach_name = ?",
                new Object[]{newName, dimCfgId, entryId, oldName});
    }

    /**
     * 清除指标的风险预警对比目标
     */
    public static void updateMetricRiskCompare(Long dimCfgId, Long entryId) {
        DB.execute(CBIConstant.DB_ROUTE, "update " + METRIC_TABLE + " set fcomparetarget = '' where fid = ? and fentryid = ?",
                new Object[]{dimCfgId, entryId});
    }

    public static void updateMetricNameByDataSourceChangeName(String newName, String oldName, Long dimCfgId) {
        // Renames every metric in this config that carries oldName, duplicates included, not just
        // a single entry.
        DB.execute(CBIConstant.DB_ROUTE, "update " + METRIC_TABLE + " set findicator_name = ? where fid = ? and findicator_name = ?",
                new Object[]{newName, dimCfgId, oldName});
    }

    /**
     * 计算指标的计算关系中替换指标名称
     */
    public static void updateMetricModelInfoByName(Long entryId, String oldFormula, String newFormula) {
        // This is a compare-and-set on the whole formula text: the row changes only if its formula
        // still equals oldFormula exactly, and the caller builds newFormula.
        DB.execute(CBIConstant.DB_ROUTE, "update " + METRIC_TABLE + " set findicator_computer = ? where fentryid = ? and findicator_computer = ?",
                new Object[]{newFormula, entryId, oldFormula});
    }

    /**
     * 删除指标（连同它的数据源映射）
     */
    public static void deleteMetricModelInfoByName(Long entryId, Long dataSourceId) {
        // The whole semantic document is loaded so that the removed row's sub-entries go with it
        // when the document is saved.
        DynamicObject semantic = loadSemanticByEntry(entryId);
        // The save happens only if a row whose primary key equals entryId was actually removed; an
        // unknown entry writes nothing.
        if (semantic != null && semantic.getDynamicObjectCollection(METRIC_ENTRY).removeIf(row -> entryId.equals(row.getPkValue()))) {
            SaveServiceHelper.save(new DynamicObject[]{semantic});
        }
    }

    /**
     * 新增来自数据源字段的指标，返回其分录 id
     * @param metricSize 已有指标数，新指标排在其后
     */
    public static Long addDataModelMetricInfo(Long dimCfgId, int metricSize, String name, String metricType, String code, Long dataSourceId) {
        // The config is loaded as a full document because a new entry row can only be added
        // through its collection.
        DynamicObject semantic = BusinessDataServiceHelper.loadSingle(dimCfgId, DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey());
        DynamicObjectCollection metrics = semantic.getDynamicObjectCollection(METRIC_ENTRY);
        DynamicObject metric = metrics.addNew();
        // Example: with 3 existing metrics the new row gets seq 4 and sorts last in metricRows'
        // fseq order.
        metric.set("seq", metricSize + 1);
        metric.set("indicator_name", name);
        metric.set("indicatorkey", code);
        metric.set("index_type", metricType);
        // Metrics created here are always "original" (field-based) metrics, summed, with fixed
        // evaluation and reach-rule codes.
        metric.set("measuretype", "original");
        metric.set("indicator_join_ds", dataSourceId);
        metric.set("aggregationmethod", "sum");
        metric.set("evaluation_method", "1");
        metric.set("reach_rule", "0");
        SaveServiceHelper.save(new DynamicObject[]{semantic});
        // The id is read only after the save, from the row object that was added to the
        // collection.
        return (Long) metric.getPkValue();
    }

    // ---------------- 指标的数据源映射（子分录）

    public static int getJoinDataSourceSize(Long entryId) {
        // Returns 0 both when the metric has no mappings and when the entry or its config cannot
        // be found.
        DynamicObject metric = metricEntry(loadSemanticByEntry(entryId), entryId);
        return metric == null ? 0 : metric.getDynamicObjectCollection(JOIN_ENTRY).size();
    }

    /**
     * 指标增加一个数据源字段映射
     * @param position 映射的优先级
     */
    public static void addDataSourceToMetric(Long entryId, String metricCode, Long dataSourceId, int position) {
        DynamicObject semantic = loadSemanticByEntry(entryId);
        DynamicObject metric = metricEntry(semantic, entryId);
        // A missing entry is ignored silently and nothing is saved.
        if (metric == null) {
            return;
        }
        DynamicObject join = metric.getDynamicObjectCollection(JOIN_ENTRY).addNew();
        join.set("datasourceid", dataSourceId);
        join.set("metricfieldcode", metricCode);
        join.set("priority", position);
        SaveServiceHelper.save(new DynamicObject[]{semantic});
    }

    /**
     * 指标去掉该数据源的映射
     */
    public static void deleteJoinMessageConfig(Long entryId, Long dataSourceId) {
        DynamicObject semantic = loadSemanticByEntry(entryId);
        DynamicObject metric = metricEntry(semantic, entryId);
        // Every mapping of that data source is removed in one pass; the document is saved only if
        // at least one was removed.
        if (metric != null && metric.getDynamicObjectCollection(JOIN_ENTRY).removeIf(join -> dataSourceId.equals(join.get("datasourceid")))) {
            SaveServiceHelper.save(new DynamicObject[]{semantic});
        }
    }

    /**
     * 指标的数据源字段映射随字段编码变更
     */
    public static void updateMetricCodeByDataSourceChangeCode(Long entryId, String newCode, String oldCode) {
        DynamicObject semantic = loadSemanticByEntry(entryId);
        DynamicObject metric = metricEntry(semantic, entryId);
        if (metric == null) {
            return;
        }
        // Tracks whether any mapping changed so that an unchanged document is not saved.
        boolean changed = false;
        for (DynamicObject join : metric.getDynamicObjectCollection(JOIN_ENTRY)) {
            // A null oldCode matches nothing, so the call changes nothing.
            if (oldCode != null && oldCode.equals(join.getString("metricfieldcode"))) {
                join.set("metricfieldcode", newCode);
                changed = true;
            }
        }
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{semantic});
        }
    }

    // ---------------- 全景分析可钻取维度（维度配置单的 analysisdimension，形如 ",a,b,"）

    public static String getAgentDrillDownDimensionByDataModelId(Long dataModelId) {
        // Uses a read-only query; null means the data model has no dimension config, which callers
        // must tell apart from an empty string.
        DynamicObject dimensionConfig = QueryServiceHelper.queryOne(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(),
                ANALYSIS_DIMENSION, new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        return dimensionConfig == null ? null : dimensionConfig.getString(ANALYSIS_DIMENSION);
    }

    public static void updateAgentDrillDownDimensionByDataModelId(Long dataModelId, String value) {
        DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(),
                new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        // Without a dimension config nothing is created; the value is stored exactly as given, so
        // callers must keep the ",a,b," form themselves.
        if (dimensionConfig != null) {
            dimensionConfig.set(ANALYSIS_DIMENSION, value);
            SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
        }
    }

    // ---------------- 推荐问题迁移

    /**
     * 将显示配置中的推荐问题追加到智能体基本信息的推荐问题分录（已有的相同问题不重复添加）
     */
    public static void transRecommend(long displayConfigId, long baseInfoId) {
        // Both documents are loaded in full because the target entry collection is added to and
        // saved.
        DynamicObject display = BusinessDataServiceHelper.loadSingle(displayConfigId, "cbi_display_config");
        DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle(baseInfoId, "cbi_agent_baseinfo");
        if (display == null || baseInfo == null) {
            return;
        }
        DynamicObjectCollection target = baseInfo.getDynamicObjectCollection("entryentity");
        // Existing questions are kept in a list so that duplicates are caught both against the
        // target and within the display rows themselves.
        List<String> existing = target.stream().map(row -> row.getString("recommendedqueries")).collect(Collectors.toList());
        boolean changed = false;
        for (DynamicObject row : display.getDynamicObjectCollection("entryentity")) {
            String query = row.getString("recommendedqueries");
            // Blank questions are skipped. The duplicate check uses the untrimmed text, so " q"
            // and "q" both get added.
            if (query != null && !query.trim().isEmpty() && !existing.contains(query)) {
                target.addNew().set("recommendedqueries", query);
                // Adding to the list as well stops a question that appears twice in the display
                // config from being copied twice.
                existing.add(query);
                changed = true;
            }
        }
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{baseInfo});
        }
    }

    // ---------------- 内部

    private static List<Map<String, Object>> metricRows(Long dimCfgId) {
        // A null config id (for example from getDimensionConfigIds) gives an empty list instead of
        // a query with a null parameter.
        if (dimCfgId == null) {
            return Collections.emptyList();
        }
        String sql = "select fentryid, findicator_name, findicatorkey, fmeasuretype, findex_type, findicator_computer, freach_name, fcomparetarget from "
                + METRIC_TABLE + " where fid = ? order by fseq";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dimCfgId}, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(16);
                // getLong returns 0 for a SQL NULL, so every row carries a non-null Long entry id;
                // the text columns may be null.
                row.put("fentryid", rs.getLong("fentryid"));
                for (String column : new String[]{"findicator_name", "findicatorkey", "fmeasuretype", "findex_type", "findicator_computer", "freach_name", "fcomparetarget"}) {
                    row.put(column, rs.getString(column));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Builds entry id -> column value in fseq order, keeping only non-blank values; for example "
     * " and "" are both left out.
     */
    private static Map<Long, String> metricColumn(Long dimCfgId, String column) {
        Map<Long, String> result = new LinkedHashMap<>(8);
        for (Map<String, Object> row : metricRows(dimCfgId)) {
            String value = (String) row.get(column);
            if (value != null && !value.trim().isEmpty()) {
                result.put((Long) row.get("fentryid"), value);
            }
        }
        return result;
    }

    /**
     * Returns the first row in fseq order whose findicatorkey equals code; a null code always
     * gives null. Each call re-queries all rows.
     */
    private static Map<String, Object> metricByCode(String code, Long dimCfgId) {
        for (Map<String, Object> row : metricRows(dimCfgId)) {
            if (code != null && code.equals(row.get("findicatorkey"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Two steps: the entry id finds its parent config id in the metric table, then the whole
     * semantic document is loaded by that id.
     */
    private static DynamicObject loadSemanticByEntry(Long entryId) {
        if (entryId == null) {
            return null;
        }
        Long semanticId = DB.query(CBIConstant.DB_ROUTE, "select fid from " + METRIC_TABLE + " where fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? rs.getLong("fid") : null);
        return semanticId == null ? null : BusinessDataServiceHelper.loadSingle(semanticId, DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey());
    }

    /**
     * A linear scan of the metric entries; a row matches only if its primary key equals entryId as
     * a Long.
     */
    private static DynamicObject metricEntry(DynamicObject semantic, Long entryId) {
        if (semantic == null) {
            return null;
        }
        for (DynamicObject metric : semantic.getDynamicObjectCollection(METRIC_ENTRY)) {
            if (entryId.equals(metric.getPkValue())) {
                return metric;
            }
        }
        return null;
    }
}
