/*
 * Opens the workflow log form for one conversation and reads the node executions its custom
 * control is given. Top-level nodes come on open, and a node's children come when the control
 * raises getToolData with that node's instance id. titles unpacks the control's data map under a
 * key into node titles, whose order is what the asserts compare.
 */
package kd.ai.chatbi.plugin.wfengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.engine.model.WorkflowNodeExecution;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The node execution log of one conversation, a node's tool calls on demand. */
class WorkflowLogFormPluginTest {

    @SuppressWarnings("unchecked")
    private static List<String> titles(FormView log, String key) {
        // The control's data is a map of list keys to WorkflowNodeExecution lists; a key holding
        // anything else fails the cast in the next line.
        Map<String, Object> data = (Map<String, Object>) ((CustomControl) log.getControl("customcontrolap")).getData();
        return ((List<WorkflowNodeExecution>) data.get(key)).stream().map(WorkflowNodeExecution::getTitle).toList();
    }

    @Test
    void showsTheNodesOfOneConversationAndANodesToolCalls() {
        Host.reset();
        // Rows with an empty parent are top level, ni-3 is the child of ni-2, and the R2 row
        // checks that another conversation's nodes are left out.
        Db.load("{\"chatbi_wf_node_execution\": ["
                + "{\"id\": 4000000801, \"conversationid\": \"R1\", \"nodeinstanceid\": \"ni-1\", \"parentnodeinstanceid\": \"\", \"title\": \"开始\", \"createtime\": \"2025-03-01 10:00:01\"},"
                + "{\"id\": 4000000802, \"conversationid\": \"R1\", \"nodeinstanceid\": \"ni-2\", \"parentnodeinstanceid\": \"\", \"title\": \"总结\", \"createtime\": \"2025-03-01 10:00:02\"},"
                + "{\"id\": 4000000803, \"conversationid\": \"R1\", \"nodeinstanceid\": \"ni-3\", \"parentnodeinstanceid\": \"ni-2\", \"title\": \"取数\", \"createtime\": \"2025-03-01 10:00:03\"},"
                + "{\"id\": 4000000804, \"conversationid\": \"R2\", \"nodeinstanceid\": \"ni-9\", \"parentnodeinstanceid\": \"\", \"title\": \"别的会话\"}]}");
        FormView log = Host.open("chatbi_workflow_log", Map.of("conversationId", "R1"));
        // Only R1's two parentless rows show, in createtime order; the child ni-3 is not shown
        // until it is asked for.
        assertEquals(List.of("开始", "总结"), titles(log, "nodeList"));
        // The payload names the parent instance, and the answer is put under toolNodeList beside
        // the existing nodeList.
        Host.customEvent(log, "customcontrolap", "getToolData", "{\"nodeInstanceId\": \"ni-2\"}");
        assertEquals(List.of("取数"), titles(log, "toolNodeList"));
    }
}
