/*
 * Reads rows of chatbi_wf_node_execution into WorkflowNodeExecution beans. The two public lookups
 * differ only in their filter and share query(), which sorts the rows and maps every listed
 * column.
 */
package kd.ai.chatbi.engine;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.engine.model.WorkflowNodeExecution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作流节点执行日志（chatbi_wf_node_execution）
 */
public class WorkflowNodeExecutionService {

    private static final String ENTITY = "chatbi_wf_node_execution";
    /**
     * Column list shared by both lookups; the mapping below reads each column by the same name.
     */
    private static final String FIELDS = "nodeinstanceid,parentnodeinstanceid,conversationid,nodeid,nodetype,title,status,inputs,outputs,error,elapsedtime,createtime";

    /**
     * 一次会话中工作流节点（不含工具子节点）的执行记录，按执行先后
     */
    public List<WorkflowNodeExecution> getWorkflowNodeExecution(String conversationId) {
        // Top-level nodes are the rows of the conversation whose parent instance id equals the
        // empty string; tool calls carry their caller's instance id there instead.
        return query(new QFilter("conversationid", "=", conversationId).and(new QFilter("parentnodeinstanceid", "=", "")));
    }

    /**
     * 某个节点执行中调用的工具子节点的执行记录
     */
    public List<WorkflowNodeExecution> getToolWorkflowNodeExecution(String parentNodeInstanceId) {
        // Not limited by conversation: the parent instance id alone selects the rows.
        return query(new QFilter("parentnodeinstanceid", "=", parentNodeInstanceId));
    }

    private static List<WorkflowNodeExecution> query(QFilter filter) {
        List<WorkflowNodeExecution> result = new ArrayList<>(16);
        // Ordered by create time and then id, so rows created at the same moment still come back
        // in a fixed order.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter}, "createtime,id")) {
            WorkflowNodeExecution execution = new WorkflowNodeExecution();
            execution.setNodeInstanceId(row.getString("nodeinstanceid"));
            execution.setParentNodeInstanceId(row.getString("parentnodeinstanceid"));
            execution.setConversationId(row.getString("conversationid"));
            execution.setNodeId(row.getString("nodeid"));
            execution.setNodeType(row.getString("nodetype"));
            execution.setTitle(row.getString("title"));
            execution.setStatus(row.getString("status"));
            execution.setInputs(row.getString("inputs"));
            execution.setOutputs(row.getString("outputs"));
            execution.setError(row.getString("error"));
            execution.setElapsedTime(row.getLong("elapsedtime"));
            execution.setCreateTime(row.getDate("createtime"));
            result.add(execution);
        }
        return result;
    }
}
