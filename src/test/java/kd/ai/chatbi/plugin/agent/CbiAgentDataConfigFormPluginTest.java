/*
 * Drives the recall-dimension tab of an announced agent. Picking a dimension reads its distinct
 * values from the model's source table, up to a configured limit. Aliases can then be typed or
 * imported. Save checks aliases for duplicates, then stores the values, the recall tag, the status
 * and the sync time, and writes the "dimension" keywords. Save tips land on the parent view, and
 * fetch and import tips land on the tab.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.lastWithKind;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.mvc.form.FormView;

/** An agent's recall dimensions: values fetched from the model's source, aliases (typed or imported), save and keyword sync. */
class CbiAgentDataConfigFormPluginTest {

    /**
     * Reuses the role-config model, with two changes: the agent is marked announced, and the
     * role-config record is replaced by data-config record 6 on model 2.
     */
    static final String ROWS = AgentRoleConfigPluginTest.MODEL.replace("\"name\": \"agent\"", "\"name\": \"agent\", \"status\": \"announced\"")
            .replace("\"cbi_agent_role_config\": [{\"id\": 5, \"agentbaseid\": 1}]",
                    "\"cbi_agent_dataconfig\": [{\"id\": 6, \"agentbaseid\": 1, \"datamodelid\": 2}]");

    /**
     * Collects save tips and the error raised when the tab opens.
     */
    FormView parent;
    FormView tab;

    @BeforeEach
    void open() {
        Host.reset();
        Db.exec("create table t_cbi_a_3 (fcolumn0 varchar(20), fcolumn1 varchar(20))");
        // 华东 appears twice, so the fetched values must be de-duplicated to just 华东 and 华北.
        Db.exec("insert into t_cbi_a_3 values ('华东', '南方'), ('华北', '北方'), ('华东', '南方')");
        Db.load(ROWS);
        parent = AgentTabs.open("cbi_agent_dataconfig", 6L, 1L);
        tab = Host.lastOpened();
    }

    /** Picks the dimensions in the picker by their rows there and confirms. */
    void pick(Integer... rows) {
        Host.click(tab, "dimensions");
        FormView picker = Host.lastOpened();
        Host.selectRows(picker, "entfieldentry", List.of((Object[]) rows));
        Host.operate(picker, "btnok");
    }

    /**
     * Returns the entry index of a dimension value, or -1 when the value is absent. Tests use it
     * because the order of the fetched values is not fixed.
     */
    int row(String value) {
        return tab.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("dimensionvaluename"))
                .collect(Collectors.toList()).indexOf(value);
    }

    /**
     * Picker row 1 is 区域, as the recall tag shows. The save stores the status
     * DimensionInitialization and both distinct values, with an empty alias for 华北. It writes the
     * value names plus the alias 东部 as sorted keywords and sets the sync time.
     */
    @Test
    void fetchesTheValuesOfAPickedDimensionAndSyncsTheKeywordsOnSave() {
        try (EmbeddingStore store = new EmbeddingStore()) {
            pick(1);
            assertEquals("[success: 获取维度值成功。]", tab.getMessages().toString());
            assertEquals("区域", tab.getModel().getValue("synchronizationdimension_tag"));
            Host.setValue(tab, "dimensionvaluealias", "东部", row("华东"));
            Host.operate(tab, "save");

            assertEquals("[{fdimensionstatus=DimensionInitialization, frecalldimension_tag=区域}]",
                    Db.rows("select fdimensionstatus, frecalldimension_tag from t_cbi_agent_dataconfig").toString());
            assertEquals("[{fdimensionvaluename=华北, fdimensionvaluealias=}, {fdimensionvaluename=华东, fdimensionvaluealias=东部}]",
                    Db.rows("select fdimensionvaluename, fdimensionvaluealias from t_cbi_dimension_val_conf order by fdimensionvaluename desc").toString());
            assertEquals(List.of("东部", "华东", "华北"), store.keywords(1L, "dimension"));
            assertTrue(Db.rows("select fsynchronizationtime from t_cbi_agent_dataconfig").get(0).get("fsynchronizationtime") != null);
        }
    }

    /**
     * "东" appears in the 华东 alias list (split on the full-width comma) and again as the 华北 alias.
     * Both rows are named in the tip, and no value row is saved.
     */
    @Test
    void saveRefusesRepeatedAliases() {
        pick(1);
        Host.setValue(tab, "dimensionvaluealias", "东部，东", row("华东"));
        Host.setValue(tab, "dimensionvaluealias", "东", row("华北"));
        Host.operate(tab, "save");
        assertEquals("[tip: 维度值口语化别名不允许重复，以下是重复的字段：\r\n【东】：第1,2行\r]", parent.getMessages().toString());
        assertEquals(0, Db.rows("select * from t_cbi_dimension_val_conf").size());
    }

    /**
     * Excel row 3 names the value 华中, which does not exist. Rows 4 and 5 both name 区域/华东, so both
     * are reported as repeats. Only 华北 is checked, and it takes its imported alias.
     */
    @Test
    void importSetsTheAliasesOfKnownValuesAndReportsTheOthers() throws IOException {
        pick(1);
        Host.upload(tab, "advcontoolbarap", "import", Map.of("aliases.xlsx", xlsx(
                new String[]{"维度名称", "维度值名称", "维度值口语化别名"},
                new String[]{"区域", "华北", "北部"},
                new String[]{"区域", "华中", "中部"},
                new String[]{"区域", "华东", "东部"},
                new String[]{"区域", "华东", "东"})));
        Map<?, ?> data = (Map<?, ?>) Host.lastOpened().getFormShowParameter().getCustomParam("data");
        assertEquals("表格第3行的维度名称、维度值名称与原维度配置不匹配；\n表格第4行的维度名称、维度值名称重复；\n表格第5行的维度名称、维度值名称重复；", data.get("reason"));
        assertEquals("北部", tab.getModel().getValue("dimensionvaluealias", row("华北")));
    }

    @Test
    void importOfAnUnreadableFileFails() {
        pick(1);
        Host.upload(tab, "advcontoolbarap", "import", Map.of("aliases.xlsx", "not a spreadsheet".getBytes()));
        assertEquals("tip: 导入失败！", lastWithKind(tab));
    }

    /**
     * Sets the per-dimension value limit to 1. The cache is refreshed before the pick so the limit
     * takes effect, and in finally so later tests read the limit again. With two distinct values
     * over the limit, a tip is added, and the fetch keeps one row and still reports success.
     */
    @Test
    void aDimensionKeepsNoMoreValuesThanTheConfiguredLimit() {
        Db.load("{\"chatbi_config\": [{\"id\": 7, \"code\": \"max_recall_single_dimension_values_count\", \"value\": \"1\", \"enable\": \"1\"}]}");
        ChatBiConfig.refreshConfigValueCache("max_recall_single_dimension_values_count");
        try {
            pick(1);
        } finally {
            ChatBiConfig.refreshConfigValueCache("max_recall_single_dimension_values_count");
        }
        assertEquals("[tip: 维度【区域】的维度值超过【1】条数据，超过上限，不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。,"
                + " success: 获取维度值成功。]", tab.getMessages().toString());
        assertEquals(1, tab.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * A data model id of 0 matches no model, so reopening the tab puts the missing-model error on
     * the parent.
     */
    @Test
    void aModelThatIsGoneIsReportedOnTheAgent() {
        Db.exec("update t_cbi_agent_dataconfig set fdatamodelid = 0");
        parent = AgentTabs.open("cbi_agent_dataconfig", 6L, 1L);
        assertEquals("[error: 您要读取的数据模型数据在系统中不存在，可能已经被删除。]", parent.getMessages().toString());
    }
}
