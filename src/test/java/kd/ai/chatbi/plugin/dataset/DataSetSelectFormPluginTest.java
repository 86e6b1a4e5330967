/*
 * Checks the data-set source chooser through the host harness. Each test resets the host and opens
 * a fresh chooser, then clicks card rows and runs the confirm operation. It then looks at which
 * form the host opened last and at the message left on the chooser.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** The source chooser of a new data set opens the wizard of the picked card. */
class DataSetSelectFormPluginTest {
    private FormView chooser;

    @BeforeEach
    void open() {
        Host.reset();
        chooser = Host.open("gai_cbi_dataset_select", null);
    }

    @Test
    void thePickedCardOpensItsWizard() {
        // Only the last card clicked counts. With the Excel card and then the database card
        // clicked, confirm opens the database wizard.
        Host.rowClick(chooser, "excelentry", 0);
        Host.rowClick(chooser, "dbentry", 0);
        Host.operate(chooser, "btnok");
        FormView wizard = Host.lastOpened();
        assertEquals("gai_cbi_dataset_guide_db", wizard.getFormId());
        Host.close(wizard);
        // Closing the wizard is expected to close the chooser as well.
        assertEquals(true, chooser.isClosed());
    }

    @Test
    void nothingPickedOrTheClosedCardGoesNoFurther() {
        Host.operate(chooser, "btnok");
        assertEquals("请选择一个数据源，再进行下一步操作", lastMessage(chooser));
        // The qingmodel card is refused with its own message and does not count as a pick, so the
        // next confirm still asks for a source.
        Host.rowClick(chooser, "qingmodelentry", 0);
        assertEquals("该数据源还未开放，请选择其他数据源", lastMessage(chooser));
        Host.operate(chooser, "btnok");
        assertEquals("请选择一个数据源，再进行下一步操作", lastMessage(chooser));
        // The last opened form is still the chooser, so no wizard was opened.
        assertEquals(chooser, Host.lastOpened());
    }
}
