/*
 * Drives the chatbi_export_script wizard, whose four pages list system settings, workflows,
 * assistant connections and agents. The picked rows are written as SQL scripts, plus a chatbi.xml
 * manifest, into one zip that the form reports as a url message. Before each test one row of each
 * kind is loaded. The assistant has two connections, and only the second is tied to workflow 911.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The preset scripts of the picked settings, workflow, connections and agents, zipped. */
class ChatBiExportScriptPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"chatbi_config\": [{\"id\": 901, \"code\": \"cbi_chat_followup_config\"}],"
                + "\"chatbi_workflow\": [{\"id\": 911, \"number\": \"WF1\", \"name\": \"Ask data\"}],"
                + "\"cbi_agent_base\": [{\"id\": 921, \"number\": \"AG1\", \"name\": \"Sales agent\"}],"
                + "\"chatbi_assistant\": [{\"id\": 931, \"number\": \"ChatBI-001\", \"entryentity\": ["
                + "{\"conn_number\": \"Connect_AAAAA\", \"conn_type\": \"dify\"}, {\"conn_number\": \"Connect_BBBBB\", \"conn_workflowid\": 911}]}]}");
    }

    /**
     * Maps each entry's base name to its UTF-8 text; the regex strips any directory path.
     * LinkedHashMap keeps the zip order, so tests can compare the file order.
     */
    private static Map<String, String> unzip(String url) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                files.put(e.getName().replaceAll(".*/", ""), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void thePickedItemsOfTheFourPagesAreExportedAsOneZip() throws IOException {
        FormView v = Host.open("chatbi_export_script", null);
        // The connection grid resolves conn_workflowid to the workflow's name, so row 1 shows Ask
        // data.
        assertEquals("Ask data", v.getModel().getValue("conn_workflowidname", 1));
        // OK with nothing picked is refused with a message.
        Host.operate(v, "ok");
        assertTrue(shown(v, "请至少选择一个导出项目。"));

        // Settings, workflows and agents are picked by id and connections by row index. Next is
        // disabled on the last page.
        Host.selectRows(v, "systemconfig", List.of(901L));
        Host.operate(v, "next");
        Host.selectRows(v, "workflowconfig", List.of(911L));
        Host.operate(v, "next");
        Host.selectRows(v, "linkconfig", List.of(1));
        Host.operate(v, "next");
        assertFalse(v.isEnabled("next"));
        Host.selectRows(v, "agentinfo", List.of(921L));
        Host.operate(v, "ok");

        // The last message carries the zip's temp cache url.
        FormView.Message url = v.getMessages().get(v.getMessages().size() - 1);
        assertEquals("url", url.kind);
        Map<String, String> files = unzip(url.text);
        // Files follow page order, with the agent script named by the agent's number and the
        // manifest last. The manifest lists the agent script under preinsdata with separator ; and
        // dbkey aidb.
        assertEquals(List.of("chatbi_config.sql", "chatbi_workflow.sql", "chatbi_assistant.sql", "cbi_agent_AG1.sql", "chatbi.xml"),
                List.copyOf(files.keySet()));
        assertTrue(files.get("chatbi.xml").contains("<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"aidb\">preinsdata/cbi_agent_AG1.sql</SqlScript>"));
        // Only the picked row 1, Connect_BBBBB, is written into the assistant script.
        assertTrue(files.get("chatbi_assistant.sql").contains("'Connect_BBBBB'"));
        assertFalse(files.get("chatbi_assistant.sql").contains("'Connect_AAAAA'"));
    }

    @Test
    void withoutConnectionsThePickedSettingsAreStillExported() throws IOException {
        // With the connection table emptied, picking only a setting still gives its script and the
        // manifest, but no assistant script.
        Db.exec("delete from t_gai_cbi_assistant_conn");
        FormView v = Host.open("chatbi_export_script", null);
        Host.selectRows(v, "systemconfig", List.of(901L));
        Host.operate(v, "ok");
        FormView.Message url = v.getMessages().get(v.getMessages().size() - 1);
        assertEquals("url", url.kind);
        assertEquals(List.of("chatbi_config.sql", "chatbi.xml"), List.copyOf(unzip(url.text).keySet()));
    }
}
