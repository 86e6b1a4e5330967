/*
 * Serves an agent's configuration: it lists measure and dimension names from the agent's business
 * data, and it creates a disabled default analysis framework when none exists. It also builds a
 * chain of the superiors of a dimension value. The chain walk reads two entries of the data
 * model's dimension config, the dimension tree and the dimension entity rows. It finds each
 * dimension's parent in the tree, then looks up the parent value in a data source that maps both
 * dimensions. Depending on the data source type, the lookup runs SQL on a database route or
 * queries an entity through the ORM.
 */
package kd.ai.chatbi.service.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.SearchConfigDTO;
import kd.ai.chatbi.common.entity.UserIdentityTree;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能体的分析配置与身份维度信息
 */
public class AgentInfoService {

    /**
     * 智能体可用的度量与维度（业务化配置的口语化字段），id 为该配置行的 id
     */
    public SearchConfigDTO getAgentSearchConfigInfo(long agentBaseId) {
        SearchConfigDTO dto = new SearchConfigDTO();
        List<Map<String, Object>> measures = new ArrayList<>(16);
        List<Map<String, Object>> dimensions = new ArrayList<>(16);
        DynamicObject bizData = BusinessDataServiceHelper.loadSingle(AgentTabEnum.agent_biz_data.getBillKey(),
                new QFilter[]{new QFilter("agentbaseid", "=", agentBaseId)});
        if (bizData != null) {
            for (DynamicObject row : bizData.getDynamicObjectCollection("nameconfigentry")) {
                // Rows without an indexfield name are skipped.
                String name = row.getString("indexfield");
                if (name == null || name.trim().isEmpty()) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>(4);
                // The item id is the configuration row's primary key as a string.
                item.put("id", String.valueOf(row.getPkValue()));
                item.put("name", name);
                String type = row.getString("indextype");
                // measure and METRIC, in any case, both count as measures and dimension counts as
                // a dimension; rows of any other type are dropped.
                if ("measure".equalsIgnoreCase(type) || "METRIC".equalsIgnoreCase(type)) {
                    measures.add(item);
                } else if ("dimension".equalsIgnoreCase(type)) {
                    dimensions.add(item);
                }
            }
        }
        dto.setMeasures(measures);
        dto.setDimensions(dimensions);
        return dto;
    }

    /**
     * 按数据模型的维度层级，由维度值逐级向上取上级维度及其取值
     */
    public UserIdentityTree buildUserDepartmentTree(long dataModelId, String dimension, String dimensionValue) throws Exception {
        UserIdentityTree tree = new UserIdentityTree();
        tree.setDimension(dimension);
        tree.setValue(dimensionValue);
        DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(),
                new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        // Without a dimension config for the data model, the tree holds only the starting
        // dimension and value.
        if (dimensionConfig == null) {
            return tree;
        }
        List<DynamicObject> nodes = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey());
        List<DynamicObject> bills = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        UserIdentityTree current = tree;
        Set<String> visited = new HashSet<>();
        // The walk stops on a null value or when it reaches a dimension already visited, so a tree
        // whose pids form a cycle ends the loop. For example, region R1 under area under country
        // gives region:R1, then area:A1, then country:C1, ending when country has no parent.
        while (current.getValue() != null && visited.add(current.getDimension())) {
            String parentDimension = parentDimension(nodes, current.getDimension());
            if (parentDimension == null) {
                break;
            }
            // The walk also ends when no data source gives a parent value.
            String parentValue = queryParentValue(bills, current.getDimension(), current.getValue(), parentDimension);
            if (parentValue == null) {
                break;
            }
            UserIdentityTree superior = new UserIdentityTree();
            superior.setDimension(parentDimension);
            superior.setValue(parentValue);
            // Each step links the new node under the previous one, so the returned root is the
            // starting dimension and getSuperior climbs upward.
            current.setSuperior(superior);
            current = superior;
        }
        return tree;
    }

    /**
     * 智能体没有分析框架时，建一个停用的默认分析框架
     */
    public void initialAnalysisConfig(long agentBaseId) {
        String billKey = AgentTabEnum.agent_analysis.getBillKey();
        QFilter agentFilter = new QFilter("agentbaseid", "=", agentBaseId);
        // The exists check means a second call for the same agent does nothing.
        if (QueryServiceHelper.exists(billKey, new QFilter[]{agentFilter})) {
            return;
        }
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject(billKey);
        // The id is generated before the save, using the bill key.
        analysis.set("id", ORM.create().genLongId(billKey));
        analysis.set("name", "默认分析框架");
        analysis.set("agentbaseid", agentBaseId);
        // enable is stored as "0", so the default framework starts disabled.
        analysis.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{analysis});
    }

    private static String parentDimension(List<DynamicObject> nodes, String dimension) {
        String treeName = DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey();
        for (DynamicObject node : nodes) {
            // Finds the tree node named after the dimension, then the node whose id equals its
            // pid; a null or "0" pid is treated as a root and gives null. If several nodes share
            // the name, the first with a resolvable parent wins.
            if (Objects.equals(dimension, node.getString(treeName))) {
                String pid = node.getString("pid");
                for (DynamicObject parent : nodes) {
                    if (pid != null && !"0".equals(pid) && pid.equals(parent.getString("id"))) {
                        return parent.getString(treeName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 在同时含上下级维度的数据源中，取下级维度值对应的上级维度值
     */
    private static String queryParentValue(List<DynamicObject> bills, String dimension, String value, String parentDimension) {
        String nameKey = DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey();
        String fieldKey = DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey();
        String sourceKey = DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey();
        for (DynamicObject child : bills) {
            DynamicObject source = child.getDynamicObject(sourceKey);
            // Only data sources that declare both the child and the parent dimension are tried,
            // and the first non-null value across them is returned.
            if (source == null || !dimension.equals(child.getString(nameKey))) {
                continue;
            }
            for (DynamicObject parent : bills) {
                DynamicObject parentSource = parent.getDynamicObject(sourceKey);
                if (parentSource != null && parentSource.getPkValue().equals(source.getPkValue())
                        && parentDimension.equals(parent.getString(nameKey))) {
                    // The child's field is matched against the value and the parent's field is
                    // read, both in the same data source, whose primary key is cast to Long.
                    String found = queryValue((Long) source.getPkValue(), child.getString(fieldKey), value, parent.getString(fieldKey));
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private static String queryValue(long dataSourceId, String field, String value, String parentField) {
        // The data source record is read from cache; tablename names the table or entity to query,
        // and sourcetype chooses how it is queried.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "cbi_datasource");
        if (dataSource == null) {
            return null;
        }
        String table = dataSource.getString("tablename");
        // Type "2" queries the table on CBIConstant.DB_ROUTE, and "5" on the route of its
        // dbconfigid record, giving null when that is empty. Type "4" reads tablename as an entity
        // through QueryServiceHelper. Any other type gives null.
        switch (dataSource.getString("sourcetype")) {
            case "2":
                return queryTable(CBIConstant.DB_ROUTE, table, field, value, parentField);
            case "5":
                DynamicObject dbConfig = dataSource.getDynamicObject("dbconfigid");
                return dbConfig == null ? null : queryTable(DBSourceService.getDBRouteById(dbConfig.getPkValue()), table, field, value, parentField);
            case "4":
                DynamicObject row = QueryServiceHelper.queryOne(table, parentField, new QFilter[]{new QFilter(field, "=", value)});
                return row == null ? null : row.getString(parentField);
            default:
                return null;
        }
    }

    private static String queryTable(DBRoute route, String table, String field, String value, String parentField) {
        // Table and column names come from the dimension config and data source record, while the
        // value is bound through the ? placeholder.
        String sql = String.format("select %s from %s where %s = ?", parentField, table, field);
        return DB.query(route, sql, new Object[]{value}, rs -> {
            // Returns the first non-null parent value among the matching rows; null when none
            // match or all are null.
            while (rs.next()) {
                Object parentValue = rs.getObject(1);
                if (parentValue != null) {
                    return parentValue.toString();
                }
            }
            return null;
        });
    }
}
