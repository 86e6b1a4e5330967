/*
 * Opens the chat record content form on record 501 and checks the fields it copies and the
 * workflow log button. The button shows when the system property chatbi.cbi_chat_record_log_show
 * is true, or when the session has workflow_userIdentifyKey set in CacheUtils. AfterEach clears
 * both, so one test's switch can't carry into the next.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.Map;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One chat record's question, answer and timings, and its workflow log. */
class CbiChatRecordContentPluginTest {
    /**
     * System property that turns the log button on for every session.
     */
    private static final String SHOW_LOG = "chatbi.cbi_chat_record_log_show";

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"cbi_chat_record\": [{\"id\": 501, \"user_name\": \"admin\", \"startanswercosttime\": \"2\", \"request_id\": \"R1\","
                + " \"servicetype\": \"workflowengine\", \"contentproblem\": \"Revenue by region?\", \"contentanswer\": \"East 1.2M\"}]}");
    }

    @AfterEach
    void clear() {
        System.clearProperty(SHOW_LOG);
        CacheUtils.remove("workflow_userIdentifyKey", RequestContext.get().getGlobalSessionId());
    }

    private static FormView open() {
        // The form finds the record through its formId and pkid parameters.
        return Host.open("cbi_chat_record_content", Map.of("formId", "cbi_chat_record", "pkid", 501L));
    }

    @Test
    void showsTheRecordAndOpensItsWorkflowLog() {
        System.setProperty(SHOW_LOG, "true");
        FormView v = open();
        assertEquals("admin", v.getModel().getValue("user_name"));
        // Record fields arrive under other names: startanswercosttime becomes
        // start_answer_cost_time, contentproblem becomes content1 and contentanswer becomes
        // fcontentanswer.
        assertEquals("2", v.getModel().getValue("start_answer_cost_time"));
        assertEquals("Revenue by region?", v.getModel().getValue("content1"));
        assertEquals("East 1.2M", v.getModel().getValue("fcontentanswer"));
        assertTrue(v.isVisible("baritemap_log"));

        // showlog opens chatbi_workflow_log and passes the record's request_id as conversationId.
        Host.operate(v, "showlog");
        FormView log = Host.lastOpened();
        assertEquals("chatbi_workflow_log", log.getFormId());
        assertEquals("R1", log.getFormShowParameter().getCustomParam("conversationId"));
    }

    @Test
    void theLogButtonNeedsTheTenantSwitchOrTheSessionFlag() {
        assertFalse(open().isVisible("baritemap_log"));
        // The cache entry is keyed by the global session id, so only this session sees the button.
        CacheUtils.set("workflow_userIdentifyKey", RequestContext.get().getGlobalSessionId(), "1", 60);
        assertTrue(open().isVisible("baritemap_log"));
    }
}
