/*
 * Opens the display-config form by agent id and saves its recommended questions. Opening finds
 * record 57 through the agentInfo_agentBaseId parameter. On save, new rows are trimmed and blank
 * ones are dropped. The agent's "question" keywords are then rebuilt from the base-info record's
 * questions, not from the questions of this form.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.mvc.form.FormView;

/** The (deprecated) display config opens the agent's record, saves trimmed questions without blank rows, rewrites the question keywords. */
class AgentDisplayConfigPluginTest {

    @Test
    void opensTheAgentsRecordAndSavesItsQuestions() {
        Host.reset();
        Db.load("{\"cbi_agent_base\": [{\"id\": 5000000001, \"name\": \"agent\"}],"
                + "\"cbi_agent_baseinfo\": [{\"id\": 55, \"agentbaseid\": 5000000001, \"entryentity\": [{\"recommendedqueries\": \"top regions\"}]}],"
                + "\"cbi_display_config\": [{\"id\": 57, \"agentbaseid\": 5000000001, \"entryentity\": [{\"recommendedqueries\": \"gross profit\"}]}]}");
        try (EmbeddingStore store = new EmbeddingStore()) {
            FormView v = Host.open("cbi_display_config", Map.of("agentInfo_agentBaseId", 5000000001L));
            assertEquals(57L, v.getModel().getDataEntity().getPkValue());
            // The existing question sits at row 0, so the two new rows are 1 and 2. Row 1 gets a
            // padded question and row 2 stays blank.
            v.getModel().batchCreateNewEntryRow("entryentity", 2);
            Host.setValue(v, "recommendedqueries", "  sales by region ", 1);
            Host.setValue(v, "recommendedqueries", " ", 2);
            Host.operate(v, "save");

            assertEquals("[{frecommendedqueries=gross profit}, {frecommendedqueries=sales by region}]",
                    Db.rows("select frecommendedqueries from t_cbi_display_config_entry order by fseq").toString());
            // The keyword comes from the base-info entry ("top regions"), not from either
            // display-config question.
            assertEquals(List.of("top regions"), store.keywords(5000000001L, "question"));
            Host.setValue(v, "recommendedqueries", null, 0);
            assertNull(v.getModel().getValue("recommendedqueries", 0));
        }
    }
}
