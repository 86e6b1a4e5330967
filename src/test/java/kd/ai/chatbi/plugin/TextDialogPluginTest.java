/*
 * Opens the text dialog from a recording parent with a preset text, edits it, saves, and checks
 * that the parent got exactly one callback carrying the dialog's action id and the edited text.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The text dialog shows the opener's text and hands the edited text back on save. */
class TextDialogPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void saveHandsTheEditedTextToTheParent() {
        DialogParentPlugin opener = DialogParentPlugin.open();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gai_cbi_text_dialog");
        // The textValue custom parameter fills textareafield when the dialog opens.
        p.setCustomParam("textValue", "top customers");
        // The action id given here comes back as the callback's action id.
        opener.openDialog(p, "prompt_text");
        FormView dialog = Host.lastOpened();
        assertEquals("top customers", dialog.getModel().getValue("textareafield"));

        Host.setValue(dialog, "textareafield", "top 10 customers by revenue");
        Host.operate(dialog, "save");
        // The callback is checked only after the dialog is closed.
        dialog.close();
        assertEquals(1, opener.callBacks.size());
        assertEquals("prompt_text", opener.callBacks.get(0).getActionId());
        assertEquals("top 10 customers by revenue", opener.callBacks.get(0).getReturnData());
    }
}
