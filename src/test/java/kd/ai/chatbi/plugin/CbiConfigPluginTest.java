/*
 * Checks the gai_cbi_config form, which keeps one row holding the vector service, its url and two
 * LLM choices. Before each test the host is reset and the LLM service GPT_4O is loaded. The form
 * opens in view, so each edit needs the modify operation first.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The global vector-service and LLM settings. */
class CbiConfigPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"aicc_service\": [{\"id\": 601, \"number\": \"GPT_4O\", \"name\": \"GPT-4o\"}]}");
    }

    /**
     * Reads every stored config row, so a test can show that saving and reopening kept a single
     * row.
     */
    private static DynamicObjectCollection rows() {
        return QueryServiceHelper.query("gai_cbi_config", "id,indexservice,dslllm,generalllm,url", new QFilter[0]);
    }

    @Test
    void theChosenServicesAreStoredInTheOneConfigRow() {
        FormView v = Host.open("gai_cbi_config", null);
        assertEquals(OperationStatus.VIEW, v.getStatus());
        Host.operate(v, "modify");
        Host.setValue(v, "indexservice", "ChatBI_Embedding");
        Host.setValue(v, "url", "http://127.0.0.1:9/embed");
        Host.setValue(v, "dslllm", "GPT_4O");
        Host.setValue(v, "generalllm", "GPT_4O");
        // Save switches back to view and shows btn_modify again.
        Host.operate(v, "save");
        assertEquals(OperationStatus.VIEW, v.getStatus());
        assertTrue(v.isVisible("btn_modify"));

        // Closing and reopening the form creates no second row.
        Host.close(v);
        Host.open("gai_cbi_config", null);
        assertEquals(1, rows().size());
        assertEquals("ChatBI_Embedding", rows().get(0).getString("indexservice"));
        assertEquals("GPT_4O", rows().get(0).getString("generalllm"));
        assertEquals("http://127.0.0.1:9/embed", rows().get(0).getString("url"));
    }

    @Test
    void anEmptyIndexServiceIsRefusedAndAnotherServiceClearsTheEndpoint() {
        FormView v = Host.open("gai_cbi_config", null);
        Host.operate(v, "modify");
        // Saving with no index service is refused, and the form stays in edit.
        Host.operate(v, "save");
        assertTrue(shown(v, "向量服务接口不可为空。"));
        assertEquals(OperationStatus.EDIT, v.getStatus());

        // The endpoint panel flexpanelap3 shows only for ChatBI_Embedding. Switching to another
        // service hides it and clears url to null.
        Host.setValue(v, "indexservice", "ChatBI_Embedding");
        Host.setValue(v, "url", "http://127.0.0.1:9/embed");
        assertTrue(v.isVisible("flexpanelap3"));
        Host.setValue(v, "indexservice", "OTHER");
        assertFalse(v.isVisible("flexpanelap3"));
        assertNull(v.getModel().getValue("url"));
    }
}
