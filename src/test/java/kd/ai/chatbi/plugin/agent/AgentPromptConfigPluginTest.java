/*
 * Opens the prompt drawer as a dialog from a recording parent and checks what OK sends back. The
 * prompt is edited, and the bill number and row count given as custom parameters are returned with
 * it under the action id "prompt". The drawer then closes.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.ai.chatbi.plugin.DialogParentPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The prompt drawer returns prompt, bill number and row number on OK and closes. */
class AgentPromptConfigPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void okReturnsPromptBillNumberAndRowAndCloses() {
        // A parent that records every dialog callback, so the returned data can be inspected
        // afterwards.
        DialogParentPlugin opener = DialogParentPlugin.open();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cbi_prompt_config");
        p.setCustomParam("promptconfig", "Answer briefly.");
        p.setCustomParam("billnofield", "P-003");
        // Passed as the integer 3, but the drawer returns it as the string "3" under numrows.
        p.setCustomParam("rows", 3);
        opener.openDialog(p, "prompt");
        FormView drawer = Host.lastOpened();

        Host.setValue(drawer, "promptconfig", "Answer in two sentences.");
        Host.click(drawer, "btnok");
        assertTrue(drawer.isClosed());
        assertEquals("prompt", opener.callBacks.get(0).getActionId());
        assertEquals(Map.of("promptconfig", "Answer in two sentences.", "billnumber", "P-003", "numrows", "3"),
                opener.callBacks.get(0).getReturnData());
    }
}
