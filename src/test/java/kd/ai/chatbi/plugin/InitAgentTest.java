/*
 * Loads a cloud, an app, preset agents, a data model and configuration rows, then drives the agent
 * selection list and the initialisation wizard. The list reads cbi_home_config and shows the
 * agents it names with their init status. Starting the wizard passes only the selected agents that
 * are not yet initialised. The wizard is polled through its progress bar and writes a log into the
 * text field. On success it marks the agent's initstatus and adds an AppGlobal_SYS_INITSTATUS row;
 * otherwise it ends with a message for a repeated agent, a missing data source or data
 * configuration, or a missing model setting.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Choose the preset agents to initialise, and the initialisation wizard. */
class InitAgentTest {
    /** Agent ids are long, as the host's are: they travel through the wizard's parameters as Long. */
    private static final long SALES = 1900000000000000921L;
    private static final long STOCK = 1900000000000000922L;

    @BeforeEach
    void reset() {
        Host.reset();
        // The cached home configuration and agent data model are dropped so that rows loaded by
        // one test do not carry into the next.
        ChatBiConfig.refreshConfigValueCache("cbi_home_config");
        AgentCacheHelper.removeAgentDataModel(String.valueOf(SALES));
        // The ai.vdb.default property is set before each test and cleared after it.
        System.setProperty("ai.vdb.default", "http://127.0.0.1:1/vdb");
        // Only STOCK starts with initstatus 1, and only SALES has a data model and a data
        // configuration row.
        Db.load("{\"bos_cloud\": [{\"id\": 81, \"number\": \"AI\"}], \"bos_app\": [{\"id\": \"app1\", \"number\": \"app1\", \"cloud\": 81}],"
                + "\"cbi_agent_datamodel\": [{\"id\": 961, \"name\": \"Sales model\"}],"
                + "\"cbi_agent_base\": [{\"id\": " + SALES + ", \"number\": \"AG1\", \"name\": \"Sales agent\", \"status\": \"announced\", \"datamodel\": 961},"
                + "{\"id\": " + STOCK + ", \"number\": \"AG2\", \"name\": \"Stock agent\", \"status\": \"announced\", \"initstatus\": \"1\"},"
                + "{\"id\": 923, \"number\": \"AG3\", \"status\": \"draft\"}],"
                + "\"cbi_agent_dataconfig\": [{\"id\": 971, \"agentbaseid\": " + SALES + "}],"
                + "\"aicc_service\": [{\"id\": 601, \"number\": \"GPT_4O\"}], \"gai_cbi_config\": [{\"id\": 991, \"indexservice\": \"ChatBI_Embedding\"}],"
                + "\"chatbi_assistant\": [{\"id\": 931, \"entryentity\": [{\"conn_number\": \"Connect_AAAAA\"}]}],"
                + "\"chatbi_config\": [{\"id\": 952, \"code\": \"cbi_aicc_llm_default_number\", \"textvalue\": \"GPT_4O\"},"
                + "{\"id\": 953, \"code\": \"cbi_chat_followup_config\"}, {\"id\": 954, \"code\": \"AppGlobal_SSE_URL\"}]}");
    }

    @AfterEach
    void clear() {
        System.clearProperty("ai.vdb.default");
        ChatBiConfig.refreshConfigValueCache("cbi_home_config");
    }

    @Test
    void theInstalledAgentsAreListedAndTheUninitialisedOnesStartTheWizard() {
        Db.load("{\"chatbi_config\": [{\"id\": 951, \"code\": \"cbi_home_config\", \"value\": \"{\\\"app1\\\": [\\\"AG1\\\", " + STOCK
                + ", \\\"AG3\\\"], \\\"collect_app1\\\": [\\\"AG1\\\"]}\"}]}");
        FormView v = Host.open("chatbi_initagent_select", null);
        // AG1 and the agent named by its id are listed, while AG3 is not; the collect_app1 entry
        // adds no second row for AG1.
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("0", v.getModel().getValue("initstatus", 0));
        assertEquals("1", v.getModel().getValue("initstatus", 1));

        // Selecting only the initialised row counts as selecting no agent.
        Host.selectRows(v, "entryentity", List.of(1));
        Host.operate(v, "start");
        assertTrue(shown(v, "请至少选中一个智能体"));
        Host.selectRows(v, "entryentity", List.of(0, 1));
        Host.operate(v, "start");
        FormView wizard = Host.lastOpened();
        assertEquals("chatbi_initagent", wizard.getFormId());
        // Of the two selected rows only SALES is passed on, as a Long in a list.
        assertEquals(List.of(SALES), wizard.getFormShowParameter().getCustomParam("Init_agentIds"));
    }

    @Test
    void withoutInstalledAgentsThereIsNothingToStart() {
        FormView v = Host.open("chatbi_initagent_select", null);
        assertTrue(shown(v, "未找到需要初始化的智能体"));
        // With no home configuration the list finds no agents and disables btnok.
        assertFalse(v.isEnabled("btnok"));
    }

    /** Opens the wizard and lets the client poll its progress bar until it stops. */
    private static FormView run(long agentId) throws InterruptedException {
        FormView v = Host.open("chatbi_initagent", Map.of("Init_agentIds", List.of(agentId)));
        ProgressBar bar = v.getControl("progressbarap");
        // The loop ticks at most 200 times with a 20 ms sleep, about four seconds, and the result
        // is read whether or not the bar has stopped.
        for (int i = 0; i < 200 && bar.isStarted(); i++) {
            bar.tick();
            Thread.sleep(20);
        }
        return v;
    }

    @Test
    void theWizardChecksTheSettingsAndMarksTheAgentInitialised() throws InterruptedException {
        FormView v = run(SALES);
        assertTrue(shown(v, "初始化成功"), String.valueOf(v.getModel().getValue("text")));
        assertTrue(((String) v.getModel().getValue("text")).endsWith("智能体【Sales agent】已初始化\n"));
        assertTrue(v.isVisible("btnok"));
        assertEquals("1", QueryServiceHelper.queryOne("cbi_agent_base", "initstatus", new QFilter[]{new QFilter("id", "=", SALES)}).getString("initstatus"));
        assertTrue(QueryServiceHelper.exists("chatbi_config", new QFilter[]{new QFilter("code", "=", "AppGlobal_SYS_INITSTATUS")}));
    }

    @Test
    void anAgentThatFailsToInitialiseEndsTheWizardInError() throws InterruptedException {
        // Removing the data configuration row makes SALES fail: it is logged as not initialised
        // and no global status row is created.
        Db.exec("delete from t_cbi_agent_dataconfig");
        FormView v = run(SALES);
        assertTrue(((String) v.getModel().getValue("text")).endsWith("未初始化智能体【Sales agent】\n"));
        assertFalse(shown(v, "初始化成功"));
        assertFalse(QueryServiceHelper.exists("chatbi_config", new QFilter[]{new QFilter("code", "=", "AppGlobal_SYS_INITSTATUS")}));
    }

    @Test
    void theWizardStopsAtAMissingSettingOrModelAndRefusesInitialisedAgents() throws InterruptedException {
        // STOCK is refused as soon as the wizard opens, before any progress runs.
        assertTrue(((String) Host.open("chatbi_initagent", Map.of("Init_agentIds", List.of(STOCK))).getModel().getValue("text")).startsWith("请勿重复初始化。"));

        Db.exec("update t_cbi_agent_base set fdatamodel = 0");
        // The cached data model is dropped after unlinking, so that the wizard reads the cleared
        // link.
        AgentCacheHelper.removeAgentDataModel(String.valueOf(SALES));
        FormView noModel = run(SALES);
        assertTrue(((String) noModel.getModel().getValue("text")).endsWith("未初始化智能体【Sales agent】关联的数据源\n"));
        assertFalse(noModel.isVisible("btnok"));

        Db.exec("delete from t_cbi_config where fcode = 'cbi_aicc_llm_default_number'");
        assertTrue(((String) run(SALES).getModel().getValue("text")).endsWith("未配置问数大模型！\n"));
        // The missing model setting stops the wizard before initstatus is written, so it stays
        // empty.
        assertEquals("", QueryServiceHelper.queryOne("cbi_agent_base", "initstatus", new QFilter[]{new QFilter("id", "=", SALES)}).getString("initstatus"));
    }
}
