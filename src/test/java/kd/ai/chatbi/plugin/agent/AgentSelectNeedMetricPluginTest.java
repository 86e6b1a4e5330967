/*
 * Checks the metric transfer dialog of the advanced settings. The comma-delimited tag on the
 * settings record decides which metrics are pre-selected. Picking in the dialog and confirming
 * rewrites both the label panel on the settings tab and the tag, in the order the metrics were
 * picked.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.TransferContainer;
import kd.bos.mvc.form.FormView;

/** The metric transfer list of the advanced settings: the saved metrics come pre-selected, the picked ones return as labels. */
class AgentSelectNeedMetricPluginTest {

    /**
     * Loads the shared agent fixture, then sets the large-effect metric tag to just sales_amt. The
     * tag is wrapped in commas at both ends.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        Db.load(AgentAdvanceSettingPluginTest.AGENT);
        Db.exec("update t_cbi_advanced_settings set flargeeffindicators_tag = ',sales_amt,'");
    }

    @Test
    void picksTwoMetricsAndTheParentShowsThemAsLabels() {
        AgentTabs.open("cbi_advanced_settings", 5300000001L, 5000000001L);
        FormView settings = Host.lastOpened();
        // The pre-selected metric appears as a label as soon as the tab opens.
        assertEquals("items [sales_amt=Sales]", settings.getControl("flexpanelap6").toString());

        Host.operate(settings, "bar_selectfile");
        FormView dialog = Host.lastOpened();
        TransferContainer transfer = (TransferContainer) dialog.getControl("transfercontainerap");
        assertEquals(3, transfer.getTransferListData().size());
        assertEquals("[{id=sales_amt, text=Sales}]", transfer.getSelectedData().toString());
        // The picking order, order_cnt before gross_profit, is the order the labels and the tag
        // are expected in.
        transfer.setSelectedData(List.of("order_cnt", "gross_profit"));
        Host.click(dialog, "btnok");

        assertEquals("items [order_cnt=Orders, gross_profit=Profit]", settings.getControl("flexpanelap6").toString());
        assertEquals(",order_cnt,gross_profit,", settings.getModel().getValue("largeeffindicators_tag"));
    }
}
