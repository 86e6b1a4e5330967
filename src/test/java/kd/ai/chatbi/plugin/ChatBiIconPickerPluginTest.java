/*
 * Opens the icon picker with a caller map and checks that the iconselector control receives that
 * map unchanged. It then drives the selector's custom events. A confirm event carrying a JSON icon
 * closes the form and returns its url under the key imageUrl, along with name and color. A close
 * event closes the form and returns no data.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Host;
import java.util.Map;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The icon picker shows the caller's icon and hands back the chosen one. */
class ChatBiIconPickerPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void confirmHandsBackTheChosenIconAndCloseHandsBackNothing() {
        Map<String, Object> caller = Map.of("mode", "2", "name", "chart", "color", "blue");
        FormView picker = Host.open("gai_cbi_icon_select", caller);
        assertEquals(caller, ((CustomControl) picker.getControl("iconselector")).getData());
        Host.customEvent(picker, "iconselector", "confirm", "{\"url\": \"/icons/bar_red.png\", \"name\": \"bar\", \"color\": \"red\"}");
        assertTrue(picker.isClosed());
        assertEquals(Map.of("imageUrl", "/icons/bar_red.png", "name", "bar", "color", "red"), picker.getReturnData());

        // A second picker is opened for the close case because the first one is already closed
        // after confirming.
        FormView closed = Host.open("gai_cbi_icon_select", caller);
        Host.customEvent(closed, "iconselector", "close", "{}");
        assertTrue(closed.isClosed());
        assertFalse(closed.isDataReturned());
    }
}
