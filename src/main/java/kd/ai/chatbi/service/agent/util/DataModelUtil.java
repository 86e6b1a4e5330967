/*
 * Builds and caches a description of an agent's data model: its id, its name and its data sources
 * with their date grouping settings. A cache hit is parsed and returned at once. On a miss, the
 * agent is resolved to its data model, the aggregation date config is walked to collect data
 * sources, and the result is serialised into the cache before it is returned.
 */
package kd.ai.chatbi.service.agent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能体数据模型的缓存描述
 */
public class DataModelUtil {

    /**
     * 智能体数据模型的描述（id、name、dataSources：数据源 id -> 数据源信息），先读缓存，没有时生成并缓存。
     * @return 智能体没有数据模型时为 null
     */
    public static Map<String, Object> getDataModelForCache(String agentId) {
        String cached = AgentCacheHelper.getAgentDataModel(agentId);
        if (cached != null) {
            // The cached JSON is trusted as is; nothing checks it against the current data model,
            // so changes show only after the cache entry is replaced.
            return JSON.parseObject(cached);
        }
        // agentId must be numeric text, since Long.parseLong throws on anything else.
        Long dataModelId = AgentMapper.getDataModelIdByAgentId(Long.parseLong(agentId));
        DynamicObject dataModel = dataModelId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(dataModelId, "cbi_agent_datamodel");
        // Nothing is cached when there is no data model, so each later call queries again.
        if (dataModel == null) {
            return null;
        }
        JSONObject model = new JSONObject();
        model.put("id", dataModelId);
        model.put("name", dataModel.getString("name"));
        Map<String, Object> dataSources = new LinkedHashMap<>(8);
        DynamicObject dateConf = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(),
                new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        if (dateConf != null) {
            for (DynamicObject row : dateConf.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey())) {
                DynamicObject source = row.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
                // Date config rows with no data source picked are skipped.
                if (source == null) {
                    continue;
                }
                Map<String, Object> info = new LinkedHashMap<>(8);
                info.put("id", source.getPkValue());
                info.put("name", source.getString("name"));
                info.put("dateField", row.getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey()));
                info.put("dateFormat", row.getString(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey()));
                // Keys are the id as text so that the map reads the same after a JSON round trip.
                // If a data source appears in two rows, the later row's values win but the key
                // keeps its first position.
                dataSources.put(String.valueOf(source.getPkValue()), info);
            }
        }
        model.put("dataSources", dataSources);
        AgentCacheHelper.cacheAgentDataModel(agentId, model.toJSONString());
        return model;
    }
}
