/*
 * Opens gai_cbi_digitalformat with custom params and drives its fields. Decimals are clamped, a
 * unit fills the suffix, a malformed suffix is cleared with a message, and OK hands back the
 * settings with a preview example. Status "A" makes the dialog editable; without it, the dialog is
 * view-only.
 */
package kd.ai.chatbi.plugin.indexplatform;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** The number display-format dialog (decimals, separator, unit and suffix, preview). */
class DigitalFormatPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void formatIsPreviewedAndHandedBack() {
        FormView v = Host.open("gai_cbi_digitalformat", Map.of("decimal", 1, "unit", "none", "status", "A"));
        Host.setValue(v, "decimal", 12);
        // 12 decimals are clamped to 10.
        assertEquals(10, ((Number) v.getModel().getValue("decimal")).intValue());
        Host.setValue(v, "isthoubitapart", true);
        Host.setValue(v, "decimal", 2);
        Host.setValue(v, "unit", "tenthousands");
        // Choosing tenthousands fills the suffix with 万.
        assertEquals("万", v.getModel().getValue("suffix"));
        Host.setValue(v, "suffix", "万.");
        assertEquals("请按规则输入后缀", lastMessage(v));
        // The rejected suffix "万." is cleared to empty rather than kept.
        assertEquals("", v.getModel().getValue("suffix"));
        Host.setValue(v, "suffix", "万元");
        Host.click(v, "btnok");
        // The example is 1234 shown with 2 decimals, a thousands separator and the suffix:
        // {1,234.00万元}. The unit does not divide the sample value.
        assertEquals(Map.of("decimal", 2, "isthoubitapart", true, "unit", "tenthousands", "suffix", "万元", "example", "{1,234.00万元}"), v.getReturnData());
    }

    @Test
    void percentageLocksTheSuffixAndAViewOnlyDialogLocksEverything() {
        FormView v = Host.open("gai_cbi_digitalformat", Map.of("unit", "percentage", "suffix", "%", "status", "A"));
        // The percentage unit disables the suffix while OK stays enabled.
        assertFalse(v.isEnabled("suffix"));
        assertTrue(v.isEnabled("btnok"));
        FormView readOnly = Host.open("gai_cbi_digitalformat", Map.of("decimal", 2));
        // No status param means view-only, so even OK is disabled.
        assertFalse(readOnly.isEnabled("btnok"));
        assertEquals("{1234}", readOnly.getModel().getValue("example"));
    }
}
