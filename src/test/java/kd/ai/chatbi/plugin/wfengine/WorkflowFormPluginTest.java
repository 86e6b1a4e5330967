/*
 * Drives one workflow bill through the test host from an empty save to a successful one: upload a
 * bad and then a good YAML, check the entry rows filled from the nodes, pick the llm node's model
 * through an F7 lookup, set the sub-workflow tool, and save. Each step reads its outcome from the
 * bill's last message or from the tables the save writes, so the steps only make sense in this
 * order on the same view.
 */
package kd.ai.chatbi.plugin.wfengine;

import static kd.ai.chatbi.TestKit.lastWithKind;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** A workflow registered from its YAML file, its model picked from the AI model services, saved. */
class WorkflowFormPluginTest {

    /**
     * Each node feeds a different entry: the llm node gives the model row titled by the node, the
     * http-request node the url row, and the tool node with provider_type workflow the tool row
     * whose sub-workflow must be chosen before save succeeds.
     */
    private static final String YAML = "app: {name: 报表助手}\nworkflow:\n  graph:\n    nodes:\n"
            + "      - {id: n1, data: {type: llm, title: 总结}}\n"
            + "      - {id: n2, data: {type: http-request, title: 取数, url: 'https://127.0.0.1/api/x'}}\n"
            + "      - {id: n3, data: {type: tool, title: 子流程, provider_type: workflow}}\n";

    @Test
    void registersAWorkflowFromItsYamlWithItsModelAndTool() {
        // Resets the host so that lastWithKind and lastOpened see only the views and messages of
        // this test.
        Host.reset();
        // The aicc_service row is what the model lookup offers, and the chatbi_workflow row is the
        // sub-workflow the tool entry can point at.
        Db.load("{\"aicc_service\": [{\"id\": 4000000401, \"number\": \"qwen-max\", \"configmodel\": \"cfg\"}],"
                + "\"chatbi_workflow\": [{\"id\": 4000000501, \"number\": \"WF-SUB\", \"ispreset\": \"0\"}]}");
        FormView bill = Host.open("chatbi_workflow", null);
        Host.operate(bill, "save");
        assertEquals("tip: 请先上传工作流文件", lastWithKind(bill));
        Host.upload(bill, "attachment", Map.of("bad.yml", "app: [x".getBytes(StandardCharsets.UTF_8)));
        assertEquals("tip: 工作流文件解析失败", lastWithKind(bill));

        Host.upload(bill, "attachment", Map.of("report.yml", YAML.getBytes(StandardCharsets.UTF_8)));
        assertEquals("报表助手", bill.getModel().getValue("name"));
        assertEquals("https://127.0.0.1/api/x", bill.getModel().getValue("url", 0));
        assertEquals("总结", bill.getModel().getValue("model_title", 0));
        assertEquals("workflow", bill.getModel().getValue("tool_type", 0));
        Host.operate(bill, "save");
        // The upload fills the tool entry but leaves tool_model empty, so save stops with an error
        // rather than the earlier tips.
        assertEquals("error: 子工具未选择，请选择再提交！", lastWithKind(bill));

        // Row 0 of the model entry belongs to node n1, so the service picked here is stored
        // against n1 with its number and configmodel.
        Host.f7(bill, "basedatamodel", 4000000401L, 0);
        FormView lookup = Host.lastOpened();
        assertEquals("aicc_service", ((ListShowParameter) lookup.getFormShowParameter()).getBillFormId());
        Host.selectRows(lookup, "billlistap", List.of(4000000401L));
        Host.operate(lookup, "returndata");
        Host.setValue(bill, "tool_model", 4000000501L, 0);
        // Both the model and the tool are set now, so nothing blocks the save.
        assertTrue(Host.operate(bill, "save").isSuccess());
        assertEquals(List.of(Map.of("fmodel_nodeid", "n1", "fmodel_number", "qwen-max", "fconfigmodel", "cfg")),
                Db.rows("select fmodel_nodeid, fmodel_number, fconfigmodel from t_chatbi_workflow_model"));
        // The stored content equals the uploaded text byte for byte, not a rewritten form of it.
        assertEquals(YAML, Db.rows("select fcontent from t_chatbi_workflow where fname = ?", "报表助手").get(0).get("fcontent"));
    }
}
