/*
 * Removes deleted metric and dimension ids from the analysis-framework records of agents that use
 * a changed data source. processAgentAnalysisChange validates the inputs and keeps only
 * DELETE_METRIC and DELETE_DIMENSION items. syncAgentAnalysisConfig then loads each agent's
 * analysis records, strips matching ids from the comma-separated measure and dimension fields of
 * every entry row, and saves each record. Outcomes are written into the caller's
 * AgentModelSyncResult as successful agent ids and per-agent failure details. Errors are caught
 * per agent, so one failing agent does not stop the rest.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 智能体「分析框架」相关处理逻辑
 *
 */
public class AgentAnalysisUpdateService {

    private static final Log log = LogFactory.getLog(AgentAnalysisUpdateService.class);
    /**
     * Shared instance; every method shown is static, so callers can also use the class directly.
     */
    public static final AgentAnalysisUpdateService DEFAULT_INSTANCE = new AgentAnalysisUpdateService();


    /**
     * 处理智能体分析框架变更逻辑
     *
     * @param contentDTO 变动详情
     * @param mapList    智能体变更列表
     * @param result     AgentModelSync结果信息
     */
    public static void processAgentAnalysisChange(SourceChangeContentDTO contentDTO, List<Map<String, Object>> mapList, AgentModelSyncResult result) {
        if (mapList.isEmpty()) {
            log.info("processAgentAnalysisChange未找到智能体引用该数据源,无需同步变更内容");
            return;
        }
        // 检查变更内容
        if (contentDTO == null || contentDTO.getChanges() == null || contentDTO.getChanges().isEmpty()) {
            log.error("processAgentAnalysisChange上游变更内容为空,无同步变更内容");
            return;
        }
        log.info("processAgentAnalysisChange开始同步智能体分析框架配置,变动入参contentDTO:{}", JSONObject.toJSONString(contentDTO));
        // Only deletions can invalidate ids stored in the analysis framework, so other change
        // types are dropped here; if none remain, nothing is loaded or saved.
        List<SourceChangeItemDTO> sourceChangeItems = contentDTO.getChanges().stream().filter(change -> {
                    SourceChangeType type = change.getChangeType();
                    return type == SourceChangeType.DELETE_METRIC
                            || type == SourceChangeType.DELETE_DIMENSION;
                })
                .collect(Collectors.toList());

        if (sourceChangeItems.isEmpty()) {
            log.info("processAgentAnalysisChange上游变更内容不影响分析框架,不需要处理该变更");
            return;
        }
        // The returned failure list is not used here; failures reach the caller through result.
        syncAgentAnalysisConfig(mapList, sourceChangeItems,result);
    }


    /**
     * 更新智能体分析框架配置
     *
     * @param agentChangeList 智能体变更列表
     * @param sourceChangeItems  数据源变动内容列表
     */
    public static List<String> syncAgentAnalysisConfig(List<Map<String, Object>> agentChangeList, List<SourceChangeItemDTO> sourceChangeItems, AgentModelSyncResult result) {
        List<String> failList = new ArrayList<>(agentChangeList.size());
        for (Map<String, Object> agentMap : agentChangeList) {
            // The fid value must be a Long and fname a String; these casts run before the try
            // block, so a wrong type ends the whole loop rather than one agent.
            Long agentId = (Long) agentMap.get("fid");
            String agentName = (String) agentMap.get("fname");
            try {
                // 读取智能体分析框架配置
                List<DynamicObject> agentConfigs = loadAgentAnalysisConfig(agentId, agentName);
                // 若智能体分析框架未找到数据,则不执行后续动作
                if (agentConfigs.isEmpty()) {
                    // Agents with no analysis records are skipped without being added to
                    // successIds, yet the final log counts them as successes because it subtracts
                    // only failures from the total.
                    continue;
                }

                // Each record is saved right after editing, even when no field changed; if a later
                // record fails, earlier ones stay saved while the agent is reported as failed.
                for (DynamicObject agentConfig : agentConfigs) {
                    // 处理分析框架字段变更
                    processAnalysisChanges(agentConfig, sourceChangeItems, agentId);
                    // 保存更新结果
                    saveAgentConfig(agentConfig, agentName, agentId);
                }

                List<Long> successIds = result.getAgentSuccessIds();
                successIds.add(agentId);
            } catch (Exception e) {
                log.error(String.format("processAgentAnalysisChange异常,Agent[%s:%s]处理失败", agentName, agentId), e);
                failList.add(agentName + "(" + agentId + ")");

                List<AgentModelSyncResult.FailureInfo> agentFailures = result.getAgentFailures();
                // The failure detail is the first stack frame followed by the exception message,
                // tagged with the type "agent".
                agentFailures.add( new AgentModelSyncResult.FailureInfo(agentId, e.getStackTrace()[0].toString()+"Exception cause:"+e.getMessage(), "agent"));
            }
        }
        log.info(String.format("processAgentAnalysisChange分析框架配置同步完成,成功:%d,失败:%d",
                agentChangeList.size() - failList.size(),
                failList.size()));
        return failList;
    }


    /**
     * 加载智能体分析框架配置
     *
     * @param agentId   智能体Id
     * @param agentName 智能体名称
     * @return 智能体分析框架配置列表，未找到时为空列表
     */
    private static List<DynamicObject> loadAgentAnalysisConfig(Long agentId, String agentName) {
        //1、查询智能体分析框架配置
        QFilter qFilter = new QFilter("agentbaseid", "=", agentId);
        // Only ids are queried here; each record is then loaded in full with loadSingle, so its
        // entryentity rows can be edited and saved.
        DynamicObjectCollection analysisPkIds = QueryServiceHelper.query(AgentTabEnum.agent_analysis.getBillKey(), "id", new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(analysisPkIds)) {
            log.info("智能体变更同步_分析框架记录不存在,本次不执行分析框架变更，qFilter: {},agentName:{}", qFilter,agentName);
            return new ArrayList<>(16);
        }

        List<DynamicObject> analysisList = new ArrayList<>(analysisPkIds.size());
        String billKey = AgentTabEnum.agent_analysis.getBillKey();
        for (DynamicObject analysisPkId:analysisPkIds){
            DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisPkId.get("id"), billKey);
            analysisList.add(analysis);
        }
        return analysisList;
    }

    /**
     * 处理分析框架字段变更
     *
     * @param agentConfig 智能体分析框架
     * @param changes     智能体同步变更内容
     * @param agentId     智能体ID
     */
    private static void processAnalysisChanges(DynamicObject agentConfig, List<SourceChangeItemDTO> changes, Long agentId) {
        Long analysisId = (Long) agentConfig.getPkValue();

        DynamicObjectCollection entryentitys = agentConfig.getDynamicObjectCollection("entryentity");
        if (entryentitys == null) {
            log.info("processAnalysisChanges分析框架无内容,不需要处理", analysisId);
            return;
        }
        // Every change is applied to every entry row. processFieldChange is called for both fields
        // but acts only on the one that matches the change type: measure for DELETE_METRIC and
        // dimension for DELETE_DIMENSION.
        for (SourceChangeItemDTO changeItem : changes) {
            // Ids are compared as strings, so a change id of 12L removes the stored item "12".
            String changeInfoId = String.valueOf(changeItem.getId());
            SourceChangeType changeType = changeItem.getChangeType();
            for (DynamicObject config : entryentitys) {
                processFieldChange(config, "measure", changeInfoId, changeType == SourceChangeType.DELETE_METRIC);
                processFieldChange(config, "dimension", changeInfoId, changeType == SourceChangeType.DELETE_DIMENSION);
            }
        }
    }

    /**
     * Removes every occurrence of changeInfoId from a comma-separated field. For example, "11,
     * 12,13" with id "12" splits and trims to [11, 12, 13] and filters to [11, 13]; since the size
     * drops from 3 to 2, the field becomes "11,13". If nothing matches, the field is left as it
     * is; if every item matches, it becomes an empty string.
     */
    private static void processFieldChange(DynamicObject config, String field, String changeInfoId, boolean isDelete) {
        if (!isDelete) {
            return;
        }
        String fieldValueStr = (String) config.get(field);
        if (StringUtils.isEmpty(fieldValueStr)) {
            return;
        }
        String[] fieldValues = splitCommaString(fieldValueStr);
        List<String> newValueList = Arrays.stream(fieldValues).map(String::valueOf)
                .filter(item -> !changeInfoId.equals(item))
                .collect(Collectors.toList());
        // Sizes are compared after splitCommaString has already dropped blank items, so a value
        // such as "11,,13" with no match keeps its original text.
        if (newValueList.size() != fieldValues.length) {
            config.set(field, splitString(newValueList));
        }
    }

    /**
     * Joins the items with commas and then removes the trailing comma; an empty or null list gives
     * an empty string.
     */
    private static String splitString(List<String> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (String itemId:itemIds){
            str.append(itemId).append(",");
        }
        str.deleteCharAt(str.length()-1);
        return str.toString();
    }

    /**
     * 保存更新后的分析框架配置
     *
     * @param agentConfig 智能体分析框架配置
     * @param agentName   智能体名称
     * @param agentId     智能体ID
     */
    private static void saveAgentConfig(DynamicObject agentConfig, String agentName, Long agentId) {
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{agentConfig});
        // A null or empty save result is turned into an exception, so syncAgentAnalysisConfig
        // records the agent as failed.
        if (result == null || result.length == 0) {
            throw new RuntimeException("保存失败: SaveServiceHelper返回空结果");
        }
        log.debug("Agent配置保存成功: agentName={}, agentId={}", agentName, agentId);
    }


    /**
     * 拆分逗号分隔的字符串
     *
     * @param value 待拆分的字符串
     * @return 拆分后的字符串数组，若输入为空则返回空数组
     */
    private static String[] splitCommaString(String value) {
        if (StringUtils.isEmpty(value)) {
            return new String[0];
        }
        // Items are trimmed and blank ones dropped, so " a, ,b " yields [a, b].
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
    }

}
