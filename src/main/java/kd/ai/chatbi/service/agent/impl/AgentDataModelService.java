/*
 * Lists an agent's metrics with their evaluation and target settings. The agent resolves to its
 * bound data model through AgentMapper, and that model resolves to its semantic configuration
 * document, whose metric entry rows are copied one by one into value objects.
 */
package kd.ai.chatbi.service.agent.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.common.entity.DataModelIndicatorVO;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能体所绑定数据模型的指标
 */
public class AgentDataModelService {

    /**
     * @return 智能体数据模型语义配置中的指标，无模型或无配置时为空列表
     */
    public static List<DataModelIndicatorVO> getIndicatorsByAgent(Long agentId) {
        List<DataModelIndicatorVO> indicators = new ArrayList<>(16);
        Long dataModelId = AgentMapper.getDataModelIdByAgentId(agentId);
        // A missing agent, an unbound agent and an agent whose stored model id is zero all end up
        // here.
        if (dataModelId == null) {
            return indicators;
        }
        // Unlike AgentMapper's SQL reads, this loads the document itself, so rows follow the entry
        // collection's order.
        DynamicObject semantic = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(),
                new QFilter[]{new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId)});
        if (semantic == null) {
            return indicators;
        }
        for (DynamicObject entry : semantic.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey())) {
            DataModelIndicatorVO vo = new DataModelIndicatorVO();
            vo.setIndicatorName(entry.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()));
            vo.setIndicatorKey(entry.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey()));
            vo.setEvaluationMethod(entry.getString("evaluation_method"));
            vo.setComparetarget(entry.getString("comparetarget"));
            vo.setReachRule(entry.getString(DataSourceNDimensionConfigEnum.REACH_RULE.getKey()));
            vo.setReachName(entry.getString("reach_name"));
            indicators.add(vo);
        }
        return indicators;
    }
}
