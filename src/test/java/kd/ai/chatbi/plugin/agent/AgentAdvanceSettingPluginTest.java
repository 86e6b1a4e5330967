/*
 * Checks the advanced-settings tab of an agent: saving prompts and the forecast model, refusing
 * empty or incomplete rows, and opening without a date unit, data model or semantic config. Each
 * test loads AGENT, then open() shows record 5300000001 under agent 5000000001 through AgentTabs.
 * Tips from a save go to the parent view, while tips from row operations stay on the tab.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** An agent's advanced settings (prompts, query rewrites, forecast model) and the checks of its save. */
class AgentAdvanceSettingPluginTest {

    /**
     * One data model with three indicators, its agent and data config, and advanced settings with
     * unit MONTH, epoch 3 and three rewrite rows, where row 12 is a child of row 11.
     */
    static final String AGENT = "{\"cbi_agent_datamodel\": [{\"id\": 4000000001, \"name\": \"sales\"}],"
            + "\"cbi_agent_base\": [{\"id\": 5000000001, \"name\": \"agent\", \"datamodel\": 4000000001}],"
            + "\"cbi_agent_dataconfig\": [{\"id\": 5200000001, \"agentbaseid\": 5000000001, \"datamodelid\": 4000000001}],"
            + "\"cbi_datamodel_semcnf\": [{\"id\": 6001, \"datamodelid\": 4000000001, \"entryentity1\": ["
            + "{\"indicator_name\": \"Sales\", \"indicatorkey\": \"sales_amt\"}, {\"indicator_name\": \"Profit\", \"indicatorkey\": \"gross_profit\"},"
            + "{\"indicator_name\": \"Orders\", \"indicatorkey\": \"order_cnt\"}]}],"
            + "\"cbi_advanced_settings\": [{\"id\": 5300000001, \"agentbaseid\": 5000000001, \"datamodelid\": 4000000001, \"epochunit\": \"MONTH\", \"forecastingepoch\": 3,"
            + " \"questionentry\": [{\"id\": 11, \"questionphrase\": \"revenue\", \"rewritingphrase\": \"sales\"},"
            + " {\"id\": 12, \"pid\": 11, \"questionphrase\": \"income\", \"rewritingphrase\": \"sales\"}, {\"id\": 13, \"questionphrase\": \"gp\", \"rewritingphrase\": \"profit\"}]}]}";

    /**
     * Messages from save show up on the parent.
     */
    FormView parent;
    FormView tab;

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load(AGENT);
    }

    void open() {
        // Returns the parent; the settings form it embeds is the last view opened.
        parent = AgentTabs.open("cbi_advanced_settings", 5300000001L, 5000000001L);
        tab = Host.lastOpened();
    }

    @Test
    void savesPromptAndTheClickedForecastModel() {
        open();
        Host.operate(tab, "newentry");
        Host.setValue(tab, "billnofield", "P-001", 0);
        Host.setValue(tab, "prompt", "Sum by region first", 0);
        // Clicking the arima panel stores radio value "2".
        Host.click(tab, "arimaflex");
        // An epoch of 0 is stored as 1, the control's minimum.
        Host.setValue(tab, "forecastingepoch", 0);
        Host.operate(tab, "save");

        assertEquals(List.of(Map.of("fradiogroupfield", "2", "fforecastingepoch", 1)),
                Db.rows("select fradiogroupfield, fforecastingepoch from t_cbi_advanced_settings"));
        // The prompt text is also copied into fprompt_tag.
        assertEquals(List.of(Map.of("fprompt", "Sum by region first", "fprompt_tag", "Sum by region first")),
                Db.rows("select fprompt, fprompt_tag from t_cbi_datamodel_prompt"));
    }

    @Test
    void saveRefusesEmptyPromptsAndRewritesWithoutTheirWords() {
        open();
        Host.operate(tab, "newentry");
        // The first save is refused for the empty prompt; the second sets it but empties the
        // replacement word of rewrite row 2, so both tips appear and no prompt row is written.
        Host.operate(tab, "save");
        Host.setValue(tab, "prompt", "p", 0);
        Host.setValue(tab, "rewritingphrase", "", 2);
        Host.operate(tab, "save");
        assertEquals("[tip: 以下行提示词为空：第 1 行, tip: 请按要求填写\"替换词\"。]", parent.getMessages().toString());
        assertTrue(Db.rows("select * from t_cbi_datamodel_prompt").isEmpty());
    }

    @Test
    void refusesThe21stPromptAndASecondChildQueryWord() {
        open();
        // Of 21 new rows only 20 are kept.
        for (int i = 0; i < 21; i++) {
            Host.operate(tab, "newentry");
        }
        assertEquals(20, tab.getModel().getEntryRowCount("entryentity"));
        ((EntryGrid) tab.getControl("questionentry")).selectRows(0);
        Host.operate(tab, "insertentry");
        assertEquals("[tip: 提示词最大支持输入20条！, tip: 已有下级查询词，同一层级不允许有多个查询词，会导致替换异常，请重新配置。]",
                tab.getMessages().toString());
    }

    @Test
    void keyIndicatorsNeedADataModel() {
        Db.exec("update t_cbi_advanced_settings set fdatamodelid = 0");
        Db.exec("delete from t_cbi_agent_dataconfig");
        open();
        // Without a data model the key-indicator selection reports an error and opens no dialog,
        // so the tab is still the last view opened.
        Host.operate(tab, "bar_selectfile");
        assertEquals("[error: 您要读取的数据模型数据在系统中不存在，可能已经被删除。]", tab.getMessages().toString());
        assertEquals(tab, Host.lastOpened());
    }

    @Test
    void opensWithoutADateUnitOrAnAggregationConfig() {
        Db.exec("update t_cbi_advanced_settings set fepochunit = null");
        open();
        // With no date unit, and again with no data model either, the epoch control is limited to
        // 1..999.
        assertEquals(Map.of("min", 1, "max", 999), tab.getControlMetadata("forecastingepoch").get("item"));
        Db.exec("update t_cbi_advanced_settings set fdatamodelid = 0");
        Db.exec("delete from t_cbi_agent_dataconfig");
        open();
        assertEquals(Map.of("min", 1, "max", 999), tab.getControlMetadata("forecastingepoch").get("item"));
    }

    @Test
    void opensWithSavedKeyIndicatorsButNoSemanticConfig() {
        Db.exec("update t_cbi_advanced_settings set flargeeffindicators_tag = ',sales_amt,'");
        Db.exec("delete from t_cbi_datamodel_semcnf");
        open();
        // A saved key indicator without any semantic config leaves the init cache as an empty
        // list.
        assertEquals("[]", tab.getPageCache().get("agent_dimension_att_config_init"));
    }
}
