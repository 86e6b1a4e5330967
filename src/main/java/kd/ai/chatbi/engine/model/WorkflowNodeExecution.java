/*
 * Bean for one node execution log row, filled field by field by
 * WorkflowNodeExecutionService.query(). Rows form a tree through parentNodeInstanceId, which is
 * empty on a conversation's top-level nodes and otherwise holds the instance id of the node that
 * invoked this tool node.
 */
package kd.ai.chatbi.engine.model;

import java.util.Date;

/**
 * 工作流节点的一次执行记录
 */
public class WorkflowNodeExecution {
    private String nodeInstanceId;
    /**
     * Empty for top-level rows; getToolWorkflowNodeExecution matches children on this value.
     */
    private String parentNodeInstanceId;
    /**
     * Ties the row to a conversation; the top-level lookup filters on it.
     */
    private String conversationId;
    private String nodeId;
    private String nodeType;
    private String title;
    private String status;
    /**
     * Inputs, outputs and error are kept as the stored text, with no parsing here.
     */
    private String inputs;
    private String outputs;
    private String error;
    /**
     * Boxed, so it stays null until set, unlike a primitive field.
     */
    private Long elapsedTime;
    /**
     * Creation time of the row; both lookups sort by it before id.
     */
    private Date createTime;

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInputs() {
        return inputs;
    }

    public void setInputs(String inputs) {
        this.inputs = inputs;
    }

    public String getOutputs() {
        return outputs;
    }

    public void setOutputs(String outputs) {
        this.outputs = outputs;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
