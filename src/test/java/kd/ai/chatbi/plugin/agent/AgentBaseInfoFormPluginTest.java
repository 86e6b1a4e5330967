/*
 * Drives the agent base-info tab through the test host and checks four things: how its recommended
 * questions and fallback replies are saved, the rules that block a save, enabling and disabling
 * fallback rows, and Excel import. Each test starts with a reset host and a fresh database holding
 * one announced agent and its base-info record. It then opens the tab under a parent view through
 * AgentTabs. Save tips are read from the parent view, while toolbar and import tips are read from
 * the tab itself, because that is where each kind lands.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** An agent's recommended questions and fallback replies (save rules, enable/disable, Excel import). */
class AgentBaseInfoFormPluginTest {

    /**
     * Agent 5000000001 is announced, and base-info record 5500000001 points back to it. These are
     * the ids that open() passes to AgentTabs.
     */
    static final String ROWS = "{\"cbi_agent_base\": [{\"id\": 5000000001, \"name\": \"agent\", \"status\": \"announced\"}],"
            + "\"cbi_agent_baseinfo\": [{\"id\": 5500000001, \"agentbaseid\": 5000000001}]}";

    /**
     * Parent view returned by AgentTabs; the tips raised by a save on the tab are collected here.
     */
    FormView parent;
    FormView tab;

    /**
     * Runs before every test so that no host state, database row or open view leaks from one test
     * into the next.
     */
    @BeforeEach
    void open() {
        Host.reset();
        Db.load(ROWS);
        parent = AgentTabs.open("cbi_agent_baseinfo", 5500000001L, 5000000001L);
        tab = Host.lastOpened();
    }

    /**
     * Fills one fallback row field by field, in the same order a user would. An empty string
     * counts as a missing value for the save checks.
     */
    void fallback(int row, String type, String query, String alias, String reply) {
        Host.setValue(tab, "questiontype", type, row);
        Host.setValue(tab, "queryname", query, row);
        Host.setValue(tab, "fallbackalias", alias, row);
        Host.setValue(tab, "fallbacktype", reply, row);
    }

    /**
     * The blank second question is dropped, and the surrounding spaces are trimmed from the first.
     * The stored question then becomes the agent's only "question" keyword.
     */
    @Test
    void savesTrimmedQuestionsAndFallbackRepliesAndWritesTheQuestionKeywords() {
        try (EmbeddingStore store = new EmbeddingStore()) {
            tab.getModel().createNewEntryRow("entryentity");
            tab.getModel().createNewEntryRow("entryentity");
            Host.setValue(tab, "recommendedqueries", "  sales this month  ", 0);
            Host.setValue(tab, "recommendedqueries", " ", 1);
            tab.getModel().createNewEntryRow("fallbackconfigentry");
            fallback(0, "persona", "who are you", "your name", "fixedReply");
            Host.setValue(tab, "fixedfallback", "a data assistant", 0);
            Host.operate(tab, "save");

            assertEquals("[{frecommendedqueries=sales this month}]", Db.rows("select frecommendedqueries from t_cbi_recommend_queries").toString());
            assertEquals("[{fqueryname=who are you, ffallbacktype=fixedReply, ffixedfallback=a data assistant}]",
                    Db.rows("select fqueryname, ffallbacktype, ffixedfallback from t_cbi_agent_baseinfo_fallback").toString());
            assertEquals(List.of("sales this month"), store.keywords(5000000001L, "question"));
        }
    }

    /**
     * Setting a question back to null must leave the cell null, not an empty string.
     */
    @Test
    void aQuestionCanBeCleared() {
        tab.getModel().createNewEntryRow("entryentity");
        Host.setValue(tab, "recommendedqueries", "top regions", 0);
        Host.setValue(tab, "recommendedqueries", null, 0);
        assertNull(tab.getModel().getValue("recommendedqueries", 0));
    }

    /**
     * Saves five times, changing row 1 each time, and checks the tips in order: empty query word,
     * empty query word, empty reply type, duplicate query "who" on rows 1 and 2, and duplicate
     * alias "b". The alias case shows that "a,b" and "c，b" are split on both the ASCII and the
     * full-width comma. Because every save is refused, no fallback row ever reaches the table.
     */
    @Test
    void saveRefusesMissingOrRepeatedFallbackWords() {
        tab.getModel().batchCreateNewEntryRow("fallbackconfigentry", 2);
        fallback(0, "persona", "who", "a,b", "fixedReply");
        Host.operate(tab, "save");
        fallback(1, "persona", "", "c", "fixedReply");
        Host.operate(tab, "save");
        fallback(1, "simpleChat", "hi", "c", "");
        Host.operate(tab, "save");
        fallback(1, "simpleChat", "who", "c", "modelProcessing");
        Host.operate(tab, "save");
        fallback(1, "simpleChat", "hi", "c，b", "modelProcessing");
        Host.operate(tab, "save");
        assertEquals(List.of("tip: 【兜底配置】查询词不能为空", "tip: 【兜底配置】查询词不能为空", "tip: 【兜底配置】回复方式不能为空",
                "tip: 【兜底配置】查询词不允许重复，以下是重复的字段：：\r\n【who】：第1，2行\r",
                "tip: 【兜底配置】口语化别名中的词不允许重复，以下是重复的字段：\r\n【b】：第1，2行\r"),
                parent.getMessages().stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        assertEquals(0, Db.rows("select * from t_cbi_agent_baseinfo_fallback").size());
    }

    /**
     * Disabling with no row selected only raises a tip. Excel row 4 (the header is row 1) has an
     * unknown question type, so it is reported and skipped. The Chinese labels in the sheet are
     * stored as the codes persona, simpleChat, fixedReply and modelProcessing. Row 0 was imported
     * as enabled and is then disabled, so both remaining rows end with status 0.
     */
    @Test
    void importsFallbackRepliesAndDisablesTheSelectedOne() throws IOException {
        Host.operate(tab, "tb_disable_fallbackconfig");
        Host.upload(tab, "advcontoolbarap111", "fallbackconfig_import", Map.of("fallback.xlsx", xlsx(
                new String[]{"启用状态", "问题类型", "查询词", "口语化别名", "回复方式", "固定回复文案/Prompt配置"},
                new String[]{"是", "人设", "who", "name", "固定回复", "assistant"},
                new String[]{"否", "闲聊", "hi", "", "模型处理", ""},
                new String[]{"是", "天气", "rain", "", "模型处理", ""})));
        ((EntryGrid) tab.getControl("fallbackconfigentry")).selectRows(0);
        Host.operate(tab, "tb_disable_fallbackconfig");

        assertEquals("[tip: 请选择要执行的数据。, tip: 部分导入成功，以下excel序号的配置导入有异常:\r\n问题类型为空或者不正确，序号【4】\r\n,"
                + " success: 启用状态更新成功。]", tab.getMessages().toString());
        assertEquals("persona who name fixedReply 0|simpleChat hi  modelProcessing 0", rows());
    }

    /**
     * Renders each fallback row as its five fields joined by spaces, with rows separated by "|".
     * An empty alias therefore shows up as a double space.
     */
    private String rows() {
        StringBuilder s = new StringBuilder();
        tab.getModel().getEntryEntity("fallbackconfigentry").forEach(r -> s.append(s.length() > 0 ? "|" : "").append(String.join(" ",
                r.getString("questiontype"), r.getString("queryname"), r.getString("fallbackalias"), r.getString("fallbacktype"), r.getString("fallbackstatus"))));
        return s.toString();
    }
}
