/*
 * Drives the dimension-attribution tab of a model's semantic config until it stores a row. A zero
 * value limit blocks the save, and so does an empty exclusion list once exclusion is on; each
 * refusal shows a message on the detail view. The metric picker then writes comma-wrapped codes
 * into the tag field before the final save.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.TransferContainer;
import kd.bos.mvc.form.FormView;

/** Dimension attribution of a data model (value limit, excluded dimensions, efficient metrics). */
class DataModelDimensionAttributionTest {

    @Test
    void configureAndSave() {
        FormView[] views = DataModelSemConfigPluginTest.openTab("cbi_dimension_attribution");
        FormView detail = views[0];
        FormView attribution = views[1];
        // A limit of 0 counts as unfilled, so the save is refused, and the message appears on the
        // detail view rather than on the tab.
        Host.setValue(attribution, "dimensionattrlimit", 0);
        Host.operate(attribution, "save");
        assertEquals("维度归因配置中维度值数量不能为空，请填写。", lastMessage(detail));
        Host.setValue(attribution, "dimensionattrlimit", 500);
        // Turning the exclusion flag on makes the excluded-dimension field required, which causes
        // the second refusal.
        Host.setValue(attribution, "undimensionvalue", true);
        Host.operate(attribution, "save");
        assertEquals("维度归因配置中排除部分维度不能为空。", lastMessage(detail));
        Host.setValue(attribution, "undimension", "9311");

        Host.operate(attribution, "bar_selectfile");
        FormView picker = Host.lastOpened();
        ((TransferContainer) picker.getControl("transfercontainerap")).setSelectedData(List.of("fsales"));
        Host.click(picker, "btnok");
        // The picked codes are stored with a comma on both sides, so one picked code gives
        // ",fsales,".
        assertEquals(",fsales,", attribution.getModel().getValue("largeeffindicators_tag"));
        Host.operate(attribution, "save");
        // Exactly one row is expected, which shows that the two refused saves wrote nothing.
        assertEquals(List.of(Map.of("fdimensionattrlimit", 500, "fexcludeddimension_tag", "9311", "flargeeffindicators_tag", ",fsales,")),
                Db.rows("select fdimensionattrlimit, fexcludeddimension_tag, flargeeffindicators_tag from t_cbi_dimension_attribution"));
    }
}
