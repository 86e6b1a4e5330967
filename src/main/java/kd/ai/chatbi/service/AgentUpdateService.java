/*
 * Applies dimension changes in a data model to every agent bound to that model.
 * agentDataConfigUpdate finds those agents, then deletes or renames the dimension in two places
 * per agent: the value-recall dimension list of its data config (a comma-separated tag plus rows
 * in t_cbi_dimension_val_conf) and the entries of its role config, whose identity-tree JSON is
 * rebuilt where it mentions the old name. Each per-agent step catches its own exception and
 * returns a FailureInfo, so one failing agent does not stop the rest, and all failures are
 * gathered into the caller's AgentModelSyncResult. Announced agents whose recall dimensions
 * changed are collected in a shared set and re-indexed through RecallProxyService only after every
 * change has been applied.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.entity.UserIdentityTree;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AgentUpdateService {

    private static final String DATA_MODEL_FORM = "cbi_agent_datamodel";
    private static final String AGENT_FORM = "cbi_agent_base";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SYNCHRONIZATION_DIMENSION = "synchronizationdimension_tag";
    private static final String AGENT_BASE_ID = "agentbaseid";
    /**
     * Resolved once when the class loads and shared by all calls; it is used only for the final
     * keyword rewrite.
     */
    private static final RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");

    /**
     * The agent list is queried once and reused for every change item; because
     * needRecallUpdateAgents is a set, an agent touched by several changes is re-indexed only
     * once.
     */
    public static void agentDataConfigUpdate(SourceChangeContentDTO contentDTO, AgentModelSyncResult result) {
        List<SourceChangeItemDTO> changes = contentDTO.getChanges();
        List<Long> agentIds = queryAgentByDataModelId(contentDTO.getDataModelId());
        Set<Long> needRecallUpdateAgents = new HashSet<>(agentIds.size());
        for (SourceChangeItemDTO change : changes) {
            // Only DELETE_DIMENSION and UPDATE_DISPLAY_NAME are acted on. In each case the data
            // config is processed before the role config, and both add their failures to result.
            switch (change.getChangeType()) {
                case DELETE_DIMENSION:
                    List<AgentModelSyncResult.FailureInfo> dataConfigDelete = agentDataConfigDeleteDimensions(change,
                            agentIds, needRecallUpdateAgents);
                    result.addAgentFailures(dataConfigDelete);
                    List<AgentModelSyncResult.FailureInfo> roleConfigDelete = agentRoleConfigDeleteDimensions(change,
                            contentDTO.getDataModelId(), agentIds);
                    result.addAgentFailures(roleConfigDelete);
                    break;
                case UPDATE_DISPLAY_NAME:
                    List<AgentModelSyncResult.FailureInfo> dataConfigUpdate = agentDataConfigUpdateDimensions(change,
                            agentIds, needRecallUpdateAgents);
                    result.addAgentFailures(dataConfigUpdate);
                    List<AgentModelSyncResult.FailureInfo> roleConfigUpdate = agentRoleConfigUpdateDimensions(change,
                            contentDTO.getDataModelId(), agentIds);
                    result.addAgentFailures(roleConfigUpdate);
                    break;
                default:
                    break;
            }
        }

        // 若修改的维度为向量化维度，重刷智能体向量化数据
        needRecallUpdateAgents.forEach(recallProxyService::writeDataConfigKeyword);
    }

    /**
     * 同步删除智能体角色配置中维度
     */
    public static List<AgentModelSyncResult.FailureInfo> agentRoleConfigDeleteDimensions(SourceChangeItemDTO sourceChangeItem,
            Long dataModelId, List<Long> agentIds) {
        // Each agent is processed on its own; non-null results are failures, so an empty list
        // means every agent succeeded.
        return agentIds.stream()
                .map(t -> roleConfigDeleteDimensions(t, sourceChangeItem.getOldValue().toString(), dataModelId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 同步修改智能体角色配置中维度
     */
    public static List<AgentModelSyncResult.FailureInfo> agentRoleConfigUpdateDimensions(SourceChangeItemDTO sourceChangeItem,
            Long dataModelId, List<Long> agentIds) {
        return agentIds.stream()
                .map(t -> roleConfigUpdateDimensions(t, sourceChangeItem.getOldValue().toString(),
                        sourceChangeItem.getNewValue().toString(), dataModelId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 同步删除智能体数据配置中维度
     */
    public static List<AgentModelSyncResult.FailureInfo> agentDataConfigDeleteDimensions(SourceChangeItemDTO sourceChangeItem,
            List<Long> agentIds, Set<Long> needRecallUpdateAgents) {
        // Passing the shared set lets dataConfigDeleteDimensions mark announced agents for
        // re-indexing as a side effect of the stream.
        return agentIds.stream()
                .map(t -> dataConfigDeleteDimensions(t, sourceChangeItem.getOldValue().toString(), needRecallUpdateAgents))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 同步修改智能体数据配置中维度
     */
    public static List<AgentModelSyncResult.FailureInfo> agentDataConfigUpdateDimensions(SourceChangeItemDTO sourceChangeItem,
            List<Long> agentIds, Set<Long> needRecallUpdateAgents) {
        return agentIds.stream()
                .map(t -> dataConfigUpdateDimensions(t, sourceChangeItem.getOldValue().toString(),
                        sourceChangeItem.getNewValue().toString(), needRecallUpdateAgents))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 修改智能体角色配置中维度
     */
    private static AgentModelSyncResult.FailureInfo roleConfigUpdateDimensions(long id, String oldDimension, String newDimension, long dataModelId) {
        // Any exception from loading, editing or saving is caught below and turned into a failure
        // for this agent only.
        try {
            DynamicObject roleConfig = BusinessDataServiceHelper.loadSingle(RoleConfigField.roleConfigForm.getForm(), new QFilter[]{
                    new QFilter(AGENT_BASE_ID, "=", Long.valueOf(id))
            });
            DynamicObjectCollection roleConfigEntry = roleConfig.getDynamicObjectCollection(ENTRY_ENTITY);
            // Renaming comes first because the superior rebuild below reads each entry's
            // dimension, so renamed entries get a tree built from the new name.
            roleConfigEntry.stream().filter(item -> item.getString(RoleConfigField.dimension.getForm()).equals(oldDimension))
                    .forEach(item -> item.set(RoleConfigField.dimension.getForm(), newDimension));
            // Matching is by substring on the stored tree text, so an entry whose superior
            // contains the old name, even inside a longer name, is rebuilt from the data model.
            roleConfigEntry.stream().filter(item -> item.getString(RoleConfigField.superior.getForm()).contains(oldDimension))
                    .forEach(item -> item.set(RoleConfigField.superior.getForm(), getRoleSuperior(dataModelId,
                            item.getString(RoleConfigField.dimension.getForm()), item.getString(RoleConfigField.dimensionValue.getForm()))));
            roleConfig.set("entryentity", roleConfigEntry);
            SaveServiceHelper.save(new DynamicObject[]{roleConfig});
            return null;
        } catch (Exception e) {
            // The failure message is the top stack frame followed by the exception message, tagged
            // as an agent failure.
            return new AgentModelSyncResult.FailureInfo(id, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "agent");
        }
    }

    /**
     * 删除智能体角色配置中维度
     */
    private static AgentModelSyncResult.FailureInfo roleConfigDeleteDimensions(long id, String oldDimension, long dataModelId) {
        try {
            DynamicObject roleConfig = BusinessDataServiceHelper.loadSingle(RoleConfigField.roleConfigForm.getForm(), new QFilter[]{
                    new QFilter(AGENT_BASE_ID, "=", Long.valueOf(id))
            });
            DynamicObjectCollection roleConfigEntry = roleConfig.getDynamicObjectCollection(ENTRY_ENTITY);
            // Removing matching entries before the rebuild means deleted entries are never
            // recomputed; remaining entries whose tree mentions the old name are rebuilt.
            roleConfigEntry.removeIf(item -> item.getString(RoleConfigField.dimension.getForm()).equals(oldDimension));
            roleConfigEntry.stream().filter(item -> item.getString(RoleConfigField.superior.getForm()).contains(oldDimension))
                    .forEach(item -> item.set(RoleConfigField.superior.getForm(), getRoleSuperior(dataModelId,
                            item.getString(RoleConfigField.dimension.getForm()), item.getString(RoleConfigField.dimensionValue.getForm()))));
            roleConfig.set("entryentity", roleConfigEntry);
            SaveServiceHelper.save(new DynamicObject[]{roleConfig});
            return null;
        } catch (Exception e) {
            return new AgentModelSyncResult.FailureInfo(id, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "agent");
        }
    }

    private static String getRoleSuperior(long dataModelId, String dimension, String dimensionValue) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        UserIdentityTree userIdentityTree;
        try {
            userIdentityTree = agentInfoService.buildUserDepartmentTree(dataModelId, dimension, dimensionValue);
        } catch (Exception e) {
            userIdentityTree = new UserIdentityTree();
        }
        return JSON.toJSONString(userIdentityTree);
    }

    /**
     * 删除数据配置中值召回维度
     */
    private static AgentModelSyncResult.FailureInfo dataConfigDeleteDimensions(long id, String oldDimension, Set<Long> needRecallUpdateAgents) {
        try {
            // Only the id and the recall dimension tag are read; that id keys both tables written
            // below.
            DynamicObject doc = QueryServiceHelper.queryOne(DataConfigField.dataConfigForm.getForm(), "id, " + DataConfigField.synchronizationDimension.getForm(), new QFilter[]{
                    new QFilter(DataConfigField.agentBaseId.getForm(), "=", id)
            });
            Set<String> synDimensions = extractPairs(doc.getString(DataConfigField.synchronizationDimension.getForm()));
            // 检查原元素是否存在并删除，不存在则返回null
            if (!synDimensions.remove(oldDimension)) {
                return null;
            }

            // 智能体为已公布状态，将id添加到待修正向量化维度智能体集合
            if (isAnnounced(id)) {
                // The id is added before the writes below, so an agent whose write then throws is
                // still re-indexed and also reported as failed.
                needRecallUpdateAgents.add(id);
            }

            // Remaining names are joined in set iteration order, which may differ from the stored
            // order: deleting b from the tag a,b,c writes a and c in some order.
            String update = "update t_cbi_agent_dataconfig set fsynchronizationdimension_tag = ? where fid = ?";
            DB.execute(DBRoute.of("aidb"), update, new Object[]{
                    String.join(",", synDimensions), doc.getLong("id")
            });

            // Drops the value-recall rows for this dimension under the same data config id, so the
            // table matches the tag.
            String delete = "DELETE FROM t_cbi_dimension_val_conf WHERE fdimensionname = ? and fid = ?";
            DB.execute(DBRoute.of("aidb"), delete, new Object[]{
                    oldDimension, doc.getLong("id")
            });
            return null;
        } catch (Exception e) {
            return new AgentModelSyncResult.FailureInfo(id, e.getStackTrace()[0].toString()+"Exception cause:"+e.getMessage(), "agent");
        }
    }

    /**
     * 修改数据配置中值召回维度
     */
    private static AgentModelSyncResult.FailureInfo dataConfigUpdateDimensions(long id, String oldDimension, String newDimension, Set<Long> needRecallUpdateAgents) {
        try {
            DynamicObject doc = QueryServiceHelper.queryOne(DataConfigField.dataConfigForm.getForm(), "id, " + DataConfigField.synchronizationDimension.getForm(), new QFilter[]{
                    new QFilter(DataConfigField.agentBaseId.getForm(), "=", id)
            });
            Set<String> synDimensions = extractPairs(doc.getString(DataConfigField.synchronizationDimension.getForm()));
            // 检查原元素是否存在并删除，不存在则返回null
            if (!synDimensions.remove(oldDimension)) {
                return null;
            }

            // 智能体为已公布状态，将id添加到待修正向量化维度智能体集合
            if (isAnnounced(id)) {
                needRecallUpdateAgents.add(id);
            }

            // 添加新元素，保持无重复即可
            synDimensions.add(newDimension);

            // If the new name was already present the set absorbs it, so renaming a to b in the
            // tag a,b writes just b.
            String update = "update t_cbi_agent_dataconfig set fsynchronizationdimension_tag = ? where fid = ?";
            DB.execute(DBRoute.of("aidb"), update, new Object[]{
                    String.join(",", synDimensions), doc.getLong("id")
            });

            // Renames matching value-recall rows in place rather than deleting them, so those rows
            // are kept under the new name.
            String delete = "update t_cbi_dimension_val_conf set fdimensionname = ? where fid = ? and fdimensionname = ?";
            DB.execute(DBRoute.of("aidb"), delete, new Object[] {
                    newDimension, doc.getLong("id"), oldDimension
            });
            return null;
        } catch (Exception e) {
            return new AgentModelSyncResult.FailureInfo(id, e.getStackTrace()[0].toString()+"Exception cause:"+e.getMessage(), "agent");
        }
    }

    /**
     * Splits on commas and drops empty pieces without trimming, so a,,b gives a and b while a
     * space-prefixed name stays distinct; duplicates collapse.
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
     * 判断智能体状态是否为"已公布"
     * @param id 智能体ID
     * @return 若智能体状态为"已公布"返回true，否则返回false
     */
    private static boolean isAnnounced(long id) {
        QFilter qf = new QFilter("id", "=", id);
        QFilter status = new QFilter("status", "=", "announced");
        // True only when one cbi_agent_base record matches both the id and the status announced.
        return QueryServiceHelper.exists("cbi_agent_base", new QFilter[]{qf, status});
    }

    private static List<Long> queryAgentByDataModelId(long dataModelId) {
        // Returns every agent whose datamodel equals the id; an empty list makes the whole sync a
        // no-op apart from the loop.
        QFilter qFilter = new QFilter("datamodel", "=", dataModelId);
        DynamicObjectCollection ids = QueryServiceHelper.query("cbi_agent_base",
                "id", new QFilter[] { qFilter });
        return ids.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Each constant pairs a label, an entity or field key, and a table or column name; the shown
     * methods read only the key through getForm, while the SQL spells out table and column names
     * directly.
     */
    private enum DataConfigField {
        dataConfigForm("数据配置单据", "cbi_agent_dataconfig", "t_cbi_agent_dataconfig"),
        dataConfigEntry("值召回单据体", "entryentity", "t_cbi_dimension_val_conf"),
        synchronizationDimension("值召回维度", "synchronizationdimension_tag", "fsynchronizationdimension_tag"),
        agentBaseId("agent", "agentbaseid", "fagentbaseid");

        private String fieldName;
        private String form;
        private String table;

        private DataConfigField(String fieldName, String form, String table) {
            this.fieldName = fieldName;
            this.form = form;
            this.table = table;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getForm() {
            return form;
        }

        public String getTable() {
            return table;
        }
    }

    /**
     * Same three-part mapping for the role config form, its entry and the entry fields; the
     * getForm values drive loadSingle, the entry filters and the superior rebuild.
     */
    private enum RoleConfigField {
        roleConfigForm("角色配置单据", "cbi_agent_role_config", "t_cbi_agent_role_config"),
        roleConfigEntry("身份配置单据体", "entryentity", "t_cbi_role_config"),
        dimension("身份所属维度", "dimension", "fdimension"),
        dimensionValue("所属维度值", "dimensionvalue", "fdimensionvalue"),
        superior("身份信息树", "superior", "fsuperior");

        private String fieldName;
        private String form;
        private String table;

        private RoleConfigField(String fieldName, String form, String table) {
            this.fieldName = fieldName;
            this.form = form;
            this.table = table;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getForm() {
            return form;
        }

        public String getTable() {
            return table;
        }
    }
}
