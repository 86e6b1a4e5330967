/*
 * Shows a conversation's workflow execution trace in a custom front-end control. Before binding,
 * it loads the node executions for the conversationId passed in the form's custom params and sends
 * them to the control as nodeList. Later, when the control raises getToolData for a node, it loads
 * that node's tool-level executions and sends them back as toolNodeList.
 */
package kd.ai.chatbi.plugin.wfengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.engine.WorkflowNodeExecutionService;
import kd.ai.chatbi.engine.model.WorkflowNodeExecution;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChatBiWorkflowLogFormPlugin extends AbstractFormPlugin {

    private final WorkflowNodeExecutionService workflowNodeExecutionService = new WorkflowNodeExecutionService();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Nothing is loaded when the form opens without custom params; a missing conversationId
        // key gives null, which is passed on to the service unchanged.
        if (formShowParameter != null && formShowParameter.getCustomParams() != null) {
            String conversationId = (String) formShowParameter.getCustomParams().get("conversationId");

            List<WorkflowNodeExecution> workflowNodeExecution = workflowNodeExecutionService
                    .getWorkflowNodeExecution(conversationId);

            CustomControl control = this.getControl("customcontrolap");
            Map<String, List<WorkflowNodeExecution>> data = new HashMap<>();
            data.put("nodeList", workflowNodeExecution);
            control.setData(data);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String key = e.getKey();
        String eventName = e.getEventName();
        JSONObject data = JSON.parseObject(e.getEventArgs());

        // 加载结点工具数据
        if ("getToolData".equalsIgnoreCase(eventName)) {
            String parentNodeInstanceId = data.getString("nodeInstanceId");
            List<WorkflowNodeExecution> workflowNodeExecution = workflowNodeExecutionService
                    .getToolWorkflowNodeExecution(parentNodeInstanceId);

            CustomControl control = this.getControl("customcontrolap");
            // The parsed event arguments are reused as the reply, so the control receives its own
            // request fields, such as nodeInstanceId, together with toolNodeList.
            data.put("toolNodeList", workflowNodeExecution);
            control.setData(data);
        }
    }
}
