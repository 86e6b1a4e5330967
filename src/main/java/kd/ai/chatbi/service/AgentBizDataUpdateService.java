/*
 * Propagates data-source changes (added, deleted or renamed metrics and dimensions) into the
 * business-query configuration of each agent that references the source. For each agent, the
 * config is loaded by agentbaseid. Its nameconfigentry and packageconfigentry rows are edited in
 * place by processAgentChanges, and the entity is saved. The agent is then recorded as a success,
 * the nameconfig deletions collected during editing go to AgentAnalysisUpdateService, and
 * RecallProxyService rewrites search keywords using two change flags. An exception for one agent
 * is logged and recorded in the result without stopping the remaining agents.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据源变更时,同步更新智能体业务查数配置的服务
 */
public class AgentBizDataUpdateService {

    private static final Log log = LogFactory.getLog(AgentBizDataUpdateService.class);

    /**
     * Shared instance with no fields of its own; every method shown is static.
     */
    public static final AgentBizDataUpdateService DEFAULT_INSTANCE = new AgentBizDataUpdateService();

    /**
     * 同步数据源变更内容对智能体业务查数配置的影响
     *
     * @param contentDTO      数据源变更内容,存储影响的指标和维度信息
     * @param mapList         引用该数据源的智能体列表
     * @param result          同步结果,会刷新智能体的同步情况
     */
    public static void processAgentBizDataChange(
            SourceChangeContentDTO contentDTO,
            List<Map<String, Object>> mapList,
            AgentModelSyncResult result
            ) {
        // An empty agent list ends the call before the change content is serialised and logged.
        if (mapList.isEmpty()) {
            log.info("processAgentBizDataChange未找到智能体引用该数据源,无需同步变更内容");
            return;
        }
        log.info("processAgentBizDataChange开始同步智能体业务数据配置,变动入参contentDTO:{}", JSONObject.toJSONString(contentDTO));
        // 同步智能体业务查数配置
        syncAgentBizDataConfig(mapList, contentDTO, result);
    }

    /**
     * 批量同步智能体的业务查数配置
     *
     * <P>
     *     根据智能体ID从 cbi_agent_bizdata 中加载业务查数配置, 然后根据变更项(changes)
     *     调整 nameconfigentry 和 packageconfigentry: nameconfigentry 中新增、删除或改名对应条目,
     *     packageconfigentry 中从 packagegroup 移除被删除的指标, 为空时移除整行。
     *     保存后同步分析配置并触发向量化。
     * </P>
     * @param agentChangeList 需同步的智能体列表
     * @param contentDTO      数据源变更内容
     * @param result          需修改的同步结果
     *
     * @return 同步失败的智能体列表, 格式为 名称(ID)
     */
    public static List<String> syncAgentBizDataConfig(List<Map<String, Object>> agentChangeList,
                                                      SourceChangeContentDTO contentDTO,
                                                      AgentModelSyncResult result) {
        // Each failing agent adds one "name(id)" entry; the size of this list also gives the
        // failure count in the closing log.
        List<String> failList = new ArrayList<>(agentChangeList.size());
        for (Map<String, Object> agentMap : agentChangeList) {
            // The agent id is read from fid as a Long and the name from fname; a value of another
            // type fails the cast inside the try, so that agent ends up in the catch block as a
            // failure.
            Long agentId = (Long) agentMap.get("fid");
            String agentName = (String) agentMap.get("fname");
            try {
                // 单个智能体的业务查数配置同步
                // step1 读取智能体业务查数配置,处理可能出现的空值  step2 根据变更项调整nameconfig和packageconfig。 step3 保存配置。
                DynamicObject agentConfig = loadAgentConfig(agentId, agentName);
                // A missing config row is a skip: the agent is added neither to failList nor to
                // the result's success ids.
                if (agentConfig == null) {
                    continue;
                }
                // 变更标记: [0]-nameconfig是否变动, [1]-packageconfig是否变动
                boolean[] changeFlags = new boolean[2];
                // 同步智能体业务查数变动逻辑
                SourceChangeContentDTO agentAnalysisChangeDTO = processAgentChanges(agentConfig,contentDTO.getChanges(),agentId,changeFlags);
                // processAgentChanges fills changeFlags as an output parameter, so these reads
                // must come after that call.
                boolean isNameConfigChange=changeFlags[0], isPackageConfigChange=changeFlags[1];
                // 保存配置
                saveAgentConfig(agentConfig, agentName, agentId);
                // 3: 当业务查数配置保存成功时,再记录智能体同步成功,防止业务查数没成功导致不一致。
                List<Long> successIds = result.getAgentSuccessIds();
                // saveAgentConfig throws on an empty save result, so an id gets here only after a
                // non-empty save. If the analysis sync or vectorisation below then throws, this id
                // stays in the success list and a failure entry is also added for it.
                successIds.add(agentId);
                // 同步该智能体关联的分析配置
                List<Map<String, Object>> changeList = new ArrayList<>(1);
                // The analysis sync takes a list of agent maps, so the current agent is wrapped in
                // a one-element list.
                changeList.add(agentMap);
                // Receives only the nameconfig deletions built in processNameIndexFieldChange (row
                // primary keys with their change type), not the original source change list.
                AgentAnalysisUpdateService.processAgentAnalysisChange(agentAnalysisChangeDTO, changeList,result);
                // 业务数据配置变动触发向量化。
                log.info("processAgentBizDataChange业务查数配置向量化开始,Agent[{}:{}],isNameConfigChange:{},isPackageConfigChange:{}",agentName,agentId,isNameConfigChange, isPackageConfigChange);
                RecallProxyService recallProxyService = (RecallProxyService)ServiceFactory.getService("RecallProxyService");
                // The two flags tell the recall service which parts of the search config changed.
                // The call is made even when both flags are false, and the last two arguments are
                // always false here.
                recallProxyService.writeSearchConfigKeyword(agentId,isNameConfigChange, isPackageConfigChange,false,false);
                log.info("processAgentBizDataChange业务查数配置向量化完成,Agent[{}:{}]",agentName,agentId);
            } catch (Exception e) {
                log.error("processAgentBizDataChange异常,Agent[{}:{}]处理失败", agentName, agentId, e);
                failList.add(agentName + "(" + agentId + ")");
                // 填写同步失败信息
                List<AgentModelSyncResult.FailureInfo> agentFailures = result.getAgentFailures();
                // The failure text joins the top stack frame with the exception message and is
                // tagged with the type "agent".
                agentFailures.add(new AgentModelSyncResult.FailureInfo(agentId, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "agent"));
            }
        }
        // Success is the input size minus failures, so agents skipped for a missing config are
        // counted as successes here.
        log.info(String.format("processAgentBizDataChange业务查数配置同步完成,成功:%d,失败:%d", agentChangeList.size() - failList.size(), failList.size()));
        return failList;
    }

    /**
     * 加载智能体的业务查数配置实体
     *
     * @param agentId   智能体ID
     * @param agentName 智能体名称(用于日志)
     * @return 业务配置实体对象,如未找到返回null
     */
    private static DynamicObject loadAgentConfig(Long agentId, String agentName) {
        // step1.1 根据 agentbaseid = agentId 获取对应智能体的业务查数配置
        String bizDataFilterField = "agentbaseid";
        QFilter filter = new QFilter(bizDataFilterField, "=", agentId);
        // loadSingle with the agentbaseid filter yields one cbi_agent_bizdata entity or null; the
        // caller turns null into a skip.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("cbi_agent_bizdata", new QFilter[]{filter});
        if (null == config) {
            log.info("processAgentBizDataChange未找到Agent配置,跳过: agentName={}, agentId={}", agentName, agentId);
            return null;
        }
        return config;
    }

    /**
     * 处理智能体的所有变更项
     *
     * @param agentConfig 智能体配置实体
     * @param changes     变更项列表
     * @param agentId     智能体ID(用于日志)
     * @param changeFlags 输出变更标记: [0]-nameconfig是否变动, [1]-packageconfig是否变动
     * @return 需同步给分析配置的变更内容
     */
    private static SourceChangeContentDTO processAgentChanges(
            DynamicObject agentConfig,
            List<SourceChangeItemDTO> changes,
            Long agentId,
            boolean[] changeFlags
    ) {
        SourceChangeContentDTO bizDataChangeDTO = null;
        Long bizDataId = (Long)agentConfig.getPkValue();
        // 获取业务查数配置的条目集合。
        DynamicObjectCollection nameConfigs = agentConfig.getDynamicObjectCollection("nameconfigentry");
        DynamicObjectCollection packageConfigs = agentConfig.getDynamicObjectCollection("packageconfigentry");

        // 防御性编程: 即使实体定义不允许null,也检查防止数据异常
        if (nameConfigs == null) {
            nameConfigs = new DynamicObjectCollection();
            // Setting the new collection back on the entity makes rows added later part of what
            // gets saved.
            agentConfig.set("nameconfigentry", nameConfigs);
            log.warn("Agent[{}]的nameconfigentry集合为null，已自动初始化", agentId);
        }
        if (packageConfigs == null) {
            packageConfigs = new DynamicObjectCollection();
            agentConfig.set("packageconfigentry", packageConfigs);
            log.warn("Agent[{}]的packageconfigentry集合为null，已自动初始化", agentId);
        }

        // 1. 构建索引Map,用Map加速查找(indextype_indexfield -> DynamicObject)
        Map<String, DynamicObject> nameConfigIndex = buildNameConfigIndex(nameConfigs);

        // 修改直接作用于配置实体中的原集合
        DynamicObjectCollection updatedNameConfigs = nameConfigs;
        DynamicObjectCollection updatedPackageConfigs = packageConfigs;

        // 批量处理
        int nameAddCount = 0;
        int nameDelCount = 0;
        int nameRenameCount = 0;
        int pkgDelCount = 0;
        // Collects only nameconfig deletions, including deletions caused by rename conflicts, for
        // the analysis config sync.
        List<SourceChangeItemDTO> bizDataChangesItem = new ArrayList<>(16);
        // 遍历每个变更项
        for (SourceChangeItemDTO changeItem : changes) {
            SourceChangeType changeType = changeItem.getChangeType();
            String code = StringUtils.trimToEmpty(changeItem.getCode());
            String itemId = (changeItem.getId() == null) ? "" : String.valueOf(changeItem.getId());
            // Old and new values are cast to String; a non-String value throws, and the whole
            // agent is recorded as failed. Trimming to empty keeps nulls out of key building.
            String oldValue = StringUtils.trimToEmpty((String) changeItem.getOldValue());
            String newValue = StringUtils.trimToEmpty((String) changeItem.getNewValue());
            String newIndexType = StringUtils.trimToEmpty(changeItem.getNewIndexType());
            Long changeInfoId = changeItem.getId();
            log.debug("处理变更: agentId={}, type={}, code={}, old={}, new={}",
                    agentId, changeType, code, oldValue, newValue);

            // 2.1 根据变更类型调整 nameconfig
            if (isIndexFieldChange(changeType)) {
                // Only the five types accepted by isIndexFieldChange reach the nameconfig edit;
                // every item still goes through the drag and package handling below.
                NameChangeResult nameResult = processNameIndexFieldChange(
                        updatedNameConfigs, nameConfigIndex, changeType,
                        code, oldValue,newValue, newIndexType, bizDataId,changeInfoId,bizDataChangesItem);
                nameAddCount += nameResult.getAddCount();
                nameDelCount += nameResult.getDeleteCount();
                nameRenameCount += nameResult.getRenameCount();
            }
            // 2.2 变更 dragconfig 和 dragconfigdisplay
            boolean hasDragChange = processDragDisplayChange(
                    updatedNameConfigs, changeType, itemId, newValue, agentId);
            // The drag result only feeds this log and is not counted toward changeFlags, so
            // drag-only edits leave both flags false.
            if (hasDragChange) {
                log.debug("同步更新dragconfigdisplay: code={},itemId={}", code, itemId);
            }
            // 3. 处理 packageconfigentry 单元组合字段变更 (仅处理指标删除)
            boolean hasPackageChange = processPackageGroupChange(
                    updatedPackageConfigs, itemId, changeType);
            if (hasPackageChange) {
                // Counts change items that altered at least one package row, not the number of
                // rows touched.
                pkgDelCount++;
            }
        }
        log.info("processAgentBizDataChange " +
                        "Agent[{}]变更统计: name新增={},删除={},改名={}; package删除={}",
                agentId, nameAddCount, nameDelCount, nameRenameCount,
                pkgDelCount);
        // nameconfig 有新增、删除或改名时视为变动
        changeFlags[0] = (nameAddCount > 0 || nameDelCount > 0 || nameRenameCount > 0);
        // packageconfig 有删除调整时视为变动
        changeFlags[1] = (pkgDelCount > 0);

        // A new DTO is always returned; its change list is empty when nothing was deleted.
        bizDataChangeDTO = new SourceChangeContentDTO();
        bizDataChangeDTO.setChanges(bizDataChangesItem);

        return bizDataChangeDTO;
    }

    /**
     * 构建索引Map,用Map加速查找(indextype_indexfield -> DynamicObject)
     */
    private static Map<String, DynamicObject> buildNameConfigIndex(DynamicObjectCollection nameConfigs) {
        Map<String, DynamicObject> indexMap = new HashMap<>(nameConfigs.size());
        for (DynamicObject config : nameConfigs) {
            String indextype = StringUtils.trimToEmpty(config.getString("indextype"));
            String indexfield = StringUtils.trimToEmpty(config.getString("indexfield"));
            // 空值条目跳过
            if (StringUtils.isNotEmpty(indextype) && StringUtils.isNotEmpty(indexfield)) {
                // Rows missing either part are left out of the map, so delete and rename can never
                // find them. With duplicate keys the later row wins: two rows keyed measure_sales
                // leave only the second reachable.
                String key = indextype + "_" + indexfield;
                indexMap.put(key, config);
            }
        }
        return indexMap;
    }

    /**
     * 判断是否为索引字段变更
     */
    private static boolean isIndexFieldChange(SourceChangeType changeType) {
        // Add, delete and display-name changes are the only types that edit nameconfig rows.
        return changeType == SourceChangeType.NEW_ADD_METRIC
                || changeType == SourceChangeType.NEW_ADD_DIMENSION
                || changeType == SourceChangeType.DELETE_METRIC
                || changeType == SourceChangeType.DELETE_DIMENSION
                || changeType == SourceChangeType.UPDATE_DISPLAY_NAME;
    }

    /**
     * 处理 nameconfigentry 索引字段变更
     */
    private static NameChangeResult processNameIndexFieldChange(
            DynamicObjectCollection updatedNameConfigs,
            Map<String, DynamicObject> nameConfigIndex,
            SourceChangeType changeType,
            String code,
            String oldValue,
            String newValue,
            String newIndexType,
            Long bizDataId,
            Long changeInfoId,
            List<SourceChangeItemDTO> bizDataChangesItem
    ) {
        NameChangeResult result = new NameChangeResult();
        // The modifier and date stamped on added rows come from the current request user and the
        // current clock.
        Long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        // Delete and rename look up the old value under the item's new index type. For example,
        // type measure with old value sales gives the key measure_sales.
        String indexKey = newIndexType + "_" + oldValue;// 旧code

        if (changeType == SourceChangeType.NEW_ADD_METRIC || changeType == SourceChangeType.NEW_ADD_DIMENSION) {
            // 新增: 在集合末尾追加一行,已存在则跳过
            String newKey = newIndexType + "_" + newValue;// 新code
            // A key already in the index, including one added earlier in this batch, turns the add
            // into a no-op.
            if (!nameConfigIndex.containsKey(newKey)) {
                // Without a type or an id the row is not built; the result returns with all counts
                // at zero.
                if (StringUtils.isEmpty(newIndexType) || null == changeInfoId) {
                    log.error("processAgentBizDataChange processNameIndexFieldChange新增维度和指标类型时,没有传对应的字段类型,需要上游处理,newIndexType:{},changeInfoId:{}",
                            newKey, changeInfoId);
                    return result;
                }
                // addNew appends to the live entry collection, so the row is saved along with the
                // entity.
                DynamicObject newConfig = updatedNameConfigs.addNew();
                newConfig.set("indexfieldid",changeInfoId);
                newConfig.set("indextype", newIndexType);
                newConfig.set("indexfield", newValue);
                newConfig.set("modifierfield2",userId);
                newConfig.set("modifydatefield2",currentDate);
                // Registering the key stops a repeated add in the same batch from creating a
                // second row.
                nameConfigIndex.put(newKey, newConfig);
                result.recordAdd();
                log.debug("新增nameconfig: {}", newKey);
            } else {
                log.debug("nameconfig已存在,跳过新增: {}", newKey);
            }
        } else if (changeType == SourceChangeType.DELETE_METRIC || changeType == SourceChangeType.DELETE_DIMENSION) {
            DynamicObject toDelete = nameConfigIndex.get(indexKey);
            if (toDelete != null) {
                // 删除对应条目并同步更新索引
                updatedNameConfigs.remove(toDelete);
                nameConfigIndex.remove(indexKey);
                result.recordDelete();
                log.debug("删除nameconfig: {}", indexKey);
                // 写入变更内容,供分析配置同步处理
                SourceChangeItemDTO bizDataChangeItem = new SourceChangeItemDTO();
                bizDataChangeItem.setChangeType(changeType);
                // The analysis sync receives the deleted row's own primary key, not the source
                // item id.
                bizDataChangeItem.setId((Long) toDelete.getPkValue());
                bizDataChangesItem.add(bizDataChangeItem);
            }
        } else if (changeType == SourceChangeType.UPDATE_DISPLAY_NAME) {
            String newKey = newIndexType + "_" + newValue;
            // 改名: 更新 indexfield,若新名称冲突则删除旧行。
            DynamicObject existingConfig = nameConfigIndex.get(indexKey);
            if (existingConfig != null) {
                // When the new name already has a row, the old row is dropped instead of leaving
                // two rows with one key. The drop is counted and reported as a deletion under the
                // UPDATE_DISPLAY_NAME type.
                if (nameConfigIndex.containsKey(newKey)) {
                    updatedNameConfigs.remove(existingConfig);
                    nameConfigIndex.remove(indexKey);
                    result.recordDelete();
                    log.debug("改名冲突,删除旧nameconfig: {}", indexKey);
                    // 写入变更内容,供分析配置同步处理
                    SourceChangeItemDTO bizDataChangeItem = new SourceChangeItemDTO();
                    bizDataChangeItem.setChangeType(changeType);
                    bizDataChangeItem.setId((Long) existingConfig.getPkValue());
                    bizDataChangesItem.add(bizDataChangeItem);
                } else {
                    // Only indexfield changes; indexfieldid and the row's primary key stay the
                    // same.
                    existingConfig.set("indexfield", newValue);
                    // 同步更新Map索引
                    nameConfigIndex.remove(indexKey);
                    // The row is re-keyed under its new name so later items in the batch find it
                    // by that name.
                    nameConfigIndex.put(newKey, existingConfig);
                    result.recordRename();
                    log.debug("改名nameconfig: {} -> {}", indexKey, newKey);
                }
            }
        }
        return result;
    }

    /**
     * 处理 dragconfigdisplay 字段同步：当变更项涉及 dragconfig 中的 itemId 时,
     *      同步更新 dragconfig 和 dragconfigdisplay 中的对应项,保持两者一致性。
     * <p>
     * <b>业务规则：</b>
     * <ul>
     *     <li>dragconfig 为空或找不到对应项时跳过</li>
     *     <li>dragconfig 与 dragconfigdisplay 长度不一致时记录错误并跳过</li>
     *     <li>DELETE_METRIC: 删除该 displayName 和对应的 itemId。</li>
     *     <li>DELETE_DIMENSION: 同上。</li>
     *     <li>UPDATE_DISPLAY_NAME: 更新 displayName</li>
     * </ul>
     *
     * @param updatedNameConfigs 待更新的 nameconfigentry 集合
     * @param changeType          变更类型
     * @param itemId         变更项ID
     * @param newDisplayName      变更后的新名称
     * @param agentId             智能体ID（用于日志）
     * @return true-有变更, false-无变更
     */
    private static boolean processDragDisplayChange(
            DynamicObjectCollection updatedNameConfigs,
            SourceChangeType changeType,
            String itemId,
            String newDisplayName,
            Long agentId
    ) {
        // Only deletions and renames change drag fields; any other type returns false without
        // scanning any rows.
        if (changeType != SourceChangeType.DELETE_METRIC && changeType != SourceChangeType.DELETE_DIMENSION
                && changeType != SourceChangeType.UPDATE_DISPLAY_NAME) {
            return false;
        }

        boolean hasAnyChange = false;

        // 遍历所有 nameconfig,更新 dragconfig 和 dragconfigdisplay 的对应数据
        for (DynamicObject config : updatedNameConfigs) {
            // A row may hold parallel comma lists: item ids in dragconfig, and display names at
            // the same positions in dragconfigdisplay.
            String dragconfig = StringUtils.trimToEmpty(config.getString("dragconfig"));
            if (StringUtils.isEmpty(dragconfig)) {
                // 未配置拖拽字段时跳过
                continue;
            }
            // 解析为可修改的列表
            String dragdisplay = StringUtils.trimToEmpty(config.getString("dragconfigdisplay"));
            // The copies into ArrayList are needed because Arrays.asList is fixed-size and remove
            // would throw. splitCommaString drops blank parts, which can shift positions and trip
            // the length check below.
            List<String> codeList = new ArrayList<>(Arrays.asList(splitCommaString(dragconfig)));
            List<String> displayList = new ArrayList<>(Arrays.asList(splitCommaString(dragdisplay)));
            // 二者长度不一致视为脏数据,不处理
            if (codeList.size() != displayList.size()) {
                log.error("processAgentBizDataChange异常,dragconfig与dragconfigdisplay长度不一致无法识别调整内容: itemId={}, config={}", itemId, dragconfig);
                continue;
            }
            // 通过 indexOf 查找 itemId 所在位置
            int codeIndex = codeList.indexOf(itemId);
            if (codeIndex == -1) {
                // 当前config未找到对应的条目，跳过直接进行下一个
                continue;
            }

            // 更新 display 名称
            switch (changeType){
                case DELETE_METRIC:
                case DELETE_DIMENSION:
                    // 删除对应的 itemId 和 displayName
                    codeList.remove(codeIndex);
                    displayList.remove(codeIndex);
                    log.debug("从dragconfig中删除: agentId={}, itemId={}", agentId, itemId);
                    break;
                case UPDATE_DISPLAY_NAME:
                    // 单纯修改显示名称
                    String oldDisplay = displayList.get(codeIndex);
                    displayList.set(codeIndex, StringUtils.trimToEmpty(newDisplayName));
                    log.debug("更新dragconfigdisplay: agentId={}, code={}, itemId={}, new={}",
                            agentId, itemId, oldDisplay, newDisplayName);
                    break;
                default:break;
            }
            // Both fields are rewritten even on a rename, which also normalises spacing in
            // dragconfig.
            config.set("dragconfig", splitString(codeList));
            config.set("dragconfigdisplay", splitString(displayList));
            hasAnyChange = true;
        }
        return hasAnyChange;
    }

    /**
     * 重新拼接为逗号分隔的字符串，用于覆盖修改后的业务查数配置字段。
     */
    private static String splitString(List<String> itemIds){
        // An empty list gives an empty string, for example after the last drag item is removed; a
        // drag row is kept in that case, unlike a package row.
        if (itemIds == null || itemIds.isEmpty()) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (String itemId : itemIds) {
            str.append(itemId).append(",");
        }
        // 删除末尾的逗号
        str.deleteCharAt(str.length() - 1);
        return str.toString();
    }

    /**
     * 处理 packageconfigentry 单元组合字段变更：当指标被删除时，
     * 同步从单元组合的 packagegroup 中移除该指标的 itemId。
     * <p>
     * <b>业务规则：</b>
     * <ul>
     * <li>仅处理 DELETE_METRIC 删除操作</li>
     * <li>调整逻辑是按删除的item从packagegroup=itemIds中删除</li>
     * <li>当 packagegroup 删除后为空时，删除整行配置</li>
     * </ul>
     * <p>
     * <b>示例：</b><br>
     * packageconfigentry 行1: packagegroup="some-uuid-872,some-uuid-873"<br>
     * 删除指标: some-uuid-872<br>
     * 更新后 packageconfigentry 行1: packagegroup="some-uuid-873"
     * <p>
     *
     * @param updatedPackageConfigs 待更新的 packageconfigentry 集合
     * @param itemId           被删除的变更项ID
     * @param changeType            变更类型
     * @return true-有变更, false-无变更
     */
    private static boolean processPackageGroupChange(
            DynamicObjectCollection updatedPackageConfigs,
            String itemId,
            SourceChangeType changeType
    ) {
        // 仅处理指标删除场景
        if (changeType != SourceChangeType.DELETE_METRIC) {
            // Dimension deletions and renames leave package rows unchanged.
            return false;
        }
        boolean hasChange = false;
        // An explicit iterator lets whole rows be removed during the scan without a
        // concurrent-modification error.
        Iterator<DynamicObject> iterator = updatedPackageConfigs.iterator();
        // 利用Iterator遍历删除元素
        while (iterator.hasNext()) {
            DynamicObject config = iterator.next();
            String packagegroup = StringUtils.trimToEmpty(config.getString("packagegroup"));
            // 空值跳过
            if (StringUtils.isEmpty(packagegroup)) {
                continue;
            }
            String[] groups = splitCommaString(packagegroup);
            // The filter removes every exact match of the id, so repeated copies go as well.
            List<String> remainGroups = Arrays.stream(groups)
                    .map(String::valueOf)
                    .filter(g -> !itemId.equals(g))
                    .collect(Collectors.toList());
            // A drop in size means the id was present. For example, "a,b,a" with item a keeps [b]
            // and is rewritten as "b"; with nothing left, the whole row is removed.
            if (remainGroups.size() != groups.length) {
                // packagegroup 调整后为空时，整行删除
                if (remainGroups.isEmpty()) {
                    iterator.remove();
                    log.debug("packagegroup为空,删除整行配置: itemId={}", itemId);
                } else {
                    // 更新 packagegroup
                    config.set("packagegroup", splitString(remainGroups));
                }
                hasChange = true;
            }
        }
        return hasChange;
    }

    /**
     * 保存智能体配置（提取公共逻辑）
     */
    private static void saveAgentConfig(DynamicObject agentConfig, String agentName, Long agentId) {
        agentConfig.getDynamicObjectCollection("nameconfigentry");
        // 通过 SaveServiceHelper 保存
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{agentConfig});
        if (result == null || result.length == 0) {
            throw new RuntimeException("保存失败: SaveServiceHelper返回空结果");
        }
        log.debug("Agent配置保存成功: agentName={}, agentId={}", agentName, agentId);
    }

    /**
     * 分割逗号分隔的字符串
     */
    private static String[] splitCommaString(String value) {
        if (StringUtils.isEmpty(value)) {
            return new String[0];
        }
        // Splits on commas, trims each part and drops empty parts; for example " a, ,b" gives [a,
        // b].
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
    }

    /**
     * 根据变更类型确定目标 indextype
     */
    private static String getTargetIndexType(SourceChangeType changeType) {
        // UPDATE_DISPLAY_NAME maps to measure along with metric changes, dimension changes map to
        // dimension, and any other type gives null.
        switch (changeType) {
            case DELETE_METRIC:
            case UPDATE_DISPLAY_NAME:
            case NEW_ADD_METRIC:
                return "measure";
            case DELETE_DIMENSION:
            case NEW_ADD_DIMENSION:
                return "dimension";
            default:
                return null;
        }
    }

    /**
     * 内部类：Name 变更结果
     */
    private static class NameChangeResult {
        /**
         * Counters for a single change item; the caller adds them to its batch totals, and those
         * totals decide changeFlags[0].
         */
        private int addCount;
        private int deleteCount;
        private int renameCount;
        void recordAdd() { addCount++; }
        void recordDelete() { deleteCount++; }
        void recordRename() { renameCount++; }
        int getAddCount() { return addCount; }
        int getDeleteCount() { return deleteCount; }
        int getRenameCount() { return renameCount; }
    }
}
