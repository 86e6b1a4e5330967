/*
 * Drives the data-model card list against a fixture of four models: published, offline, a leftover
 * temp model and an unpublished one. Every test reopens the list, and opening it runs the cleanup
 * of temp models. The helpers read the card ids shown, a model's stored status and the most
 * recently opened detail view. List actions report through the list's messages, which several
 * tests compare as a whole ordered sequence.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastWithKind;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.TestKit;
import kd.bos.mvc.form.FormView;

/** The data-model card list (find and open, new, publish / offline, delete). */
class DataModelListPluginTest {

    /**
     * The offline model 702 is used by an announced agent, and 703 is a temp model with its own
     * date bill. Only 704 has a data source in its date config. These facts decide which models
     * can be published, taken offline or deleted.
     */
    private static final String ROWS = "{\"cbi_datasource\": [{\"id\": 4000000501, \"name\": \"销售\"}],"
            + " \"cbi_agent_datamodel\": ["
            + "{\"id\": 4000000701, \"name\": \"销售模型\", \"status\": \"announced\", \"modeltype\": \"indicator\", \"createtime\": \"2025-01-01 10:00:00\"},"
            + "{\"id\": 4000000702, \"name\": \"库存模型\", \"status\": \"offline\", \"modeltype\": \"indicator\", \"createtime\": \"2025-01-01 10:00:00\"},"
            + "{\"id\": 4000000703, \"name\": \"未命名指标模型\", \"status\": \"temp\", \"modeltype\": \"indicator\", \"createtime\": \"2025-01-01 10:00:00\"},"
            + "{\"id\": 4000000704, \"name\": \"财务模型\", \"status\": \"unannounced\", \"modeltype\": \"indicator\", \"createtime\": \"2025-01-01 10:00:00\"}],"
            + " \"cbi_aggregation_date_conf\": [{\"id\": 802, \"datamodelid\": 4000000702}, {\"id\": 803, \"datamodelid\": 4000000703},"
            + " {\"id\": 804, \"datamodelid\": 4000000704, \"dateentity\": [{\"datasourceid\": 4000000501}]}],"
            + " \"cbi_agent_base\": [{\"id\": 901, \"name\": \"销售助手\", \"status\": \"announced\", \"datamodel\": 4000000702}]}";

    private FormView list;

    @BeforeEach
    void open() {
        Host.reset();
        Db.load(ROWS);
        // Opening with no parameters deletes temp models and their bills before any test step
        // runs.
        list = Host.open("cbi_agent_datamodel_list", null);
    }

    private List<Object> listed() {
        return TestKit.listed(list, "billlistap");
    }

    /**
     * Fails when the model row no longer exists, because get(0) needs one row.
     */
    private Object status(long id) {
        return Db.rows("select fstatus from t_cbi_datamodel where fid = ?", id).get(0).get("fstatus");
    }

    private FormView detail() {
        // reduce keeps the last matching view, so a detail view opened earlier in the test is not
        // picked up. orElseThrow fails the test if none was opened.
        return Host.opened().stream().filter(v -> "chatbi_datamodel_detail".equals(v.getFormId())).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void findAndOpenModels() {
        // the stale temp model and its bills are gone; the status radio and the search filter the cards
        assertEquals(List.of(), Db.rows("select fid from t_cbi_aggregation_date_conf where fdatamodelid = 4000000703"));
        // The temp model 703 is not listed. The announced radio then keeps only 701, and under the
        // all filter the search keeps only names containing 财务.
        assertEquals(List.of(4000000701L, 4000000702L, 4000000704L), listed());
        Host.click(list, "radio_btn_announced");
        assertEquals(List.of(4000000701L), listed());
        Host.click(list, "radio_btn_all");
        ((kd.bos.form.control.Search) list.getControl("card_searchap")).search("财务");
        assertEquals(List.of(4000000704L), listed());

        Host.selectRows(list, "billlistap", List.of(4000000704L));
        // Clicking the card panel opens the selected model in EDIT mode.
        Host.click(list, "cardflexpanelap3");
        FormView d = detail();
        assertEquals("财务模型", d.getModel().getValue("datamodelname"));
        assertEquals("EDIT", d.getFormShowParameter().getCustomParam("operate"));
    }

    @Test
    void newModelTakesTheLowestFreeNameAndIsDiscardedUnsaved() {
        // The suffixes 1 and 3 are already taken, so the lowest free suffix is 2.
        Db.load("{\"cbi_agent_datamodel\": [{\"id\": 4000000705, \"name\": \"未命名指标模型1\", \"status\": \"offline\"},"
                + " {\"id\": 4000000706, \"name\": \"未命名指标模型3\", \"status\": \"offline\"}]}");
        Host.operate(list, "new");
        FormView d = detail();
        assertEquals("未命名指标模型2", d.getModel().getValue("datamodelname"));
        List<java.util.Map<String, Object>> row = Db.rows("select fid, fstatus, fmodeltype, fpredata, fnumber from t_cbi_datamodel where fname = '未命名指标模型2'");
        assertEquals("temp", row.get(0).get("fstatus"));
        assertEquals("indicator", row.get(0).get("fmodeltype"));
        assertEquals("0", row.get(0).get("fpredata"));
        // The number is MM followed by six digits and the sequence 001; the six digits are not
        // pinned.
        assertTrue(((String) row.get(0).get("fnumber")).matches("MM\\d{6}001"));
        // Closing the detail without saving deletes both the temp model row and its date config
        // bill.
        Host.close(d);
        assertEquals(List.of(), Db.rows("select fid from t_cbi_datamodel where fname = '未命名指标模型2'"));
        assertEquals(List.of(), Db.rows("select fid from t_cbi_aggregation_date_conf where fdatamodelid = ?", row.get(0).get("fid")));
    }

    @Test
    void publishNeedsASelectedModelWithADataSource() {
        // Three attempts are made: with nothing selected, with 702, whose date config has no
        // entries, and with 704, which succeeds. The messages record them in that order.
        Host.click(list, "announce");
        Host.selectRows(list, "billlistap", List.of(4000000702L));
        Host.click(list, "announce");
        Host.selectRows(list, "billlistap", List.of(4000000704L));
        Host.click(list, "announce");
        assertEquals("[tip: 请选择要发布的数据模型。, tip: 请至少添加一个数据源。, success: 发布成功]", list.getMessages().toString());
        assertEquals("offline", status(4000000702L));
        assertEquals("announced", status(4000000704L));
    }

    @Test
    void publishRefusesANameAlreadyPublished() {
        Db.exec("update t_cbi_datamodel set fname = '销售模型' where fid = 4000000704");
        Host.selectRows(list, "billlistap", List.of(4000000704L));
        Host.click(list, "announce");
        // Only published names are checked. Renaming 704 to 销售模型 collides with the published 701,
        // and the status stays unannounced.
        assertEquals("tip: 已发布过名称为【销售模型】的数据模型，请重命名。", lastWithKind(list));
        assertEquals("unannounced", status(4000000704L));
    }

    @Test
    void offlineAfterConfirmUnlessAnOnlineAgentUsesTheModel() {
        Host.selectRows(list, "billlistap", List.of(4000000701L));
        // Taking a model offline asks for confirmation first. Confirming applies it to 701, which
        // no agent uses.
        Host.operate(list, "offline");
        Host.confirm(list, true);
        assertEquals("offline", status(4000000701L));
        Host.selectRows(list, "billlistap", List.of(4000000702L));
        Host.operate(list, "offline");
        Host.confirm(list, true);
        // 702 is used by the announced agent 销售助手, so even a confirmed offline is refused.
        assertEquals("tip: 该数据模型已被销售助手引用，禁止下线。", lastWithKind(list));
    }

    @Test
    void deleteRefusesPublishedAndReferencedModels() {
        // Only the third delete reaches a confirm. The published 701 is refused with a tip, and
        // the referenced 702 is refused with a message that names the agent.
        Host.selectRows(list, "billlistap", List.of(4000000701L));
        Host.operate(list, "delete");
        Host.selectRows(list, "billlistap", List.of(4000000702L));
        Host.operate(list, "delete");
        Host.selectRows(list, "billlistap", List.of(4000000704L));
        Host.operate(list, "delete");
        Host.confirm(list, true);
        assertEquals("[tip: 已发布数据模型不允许删除，请先下架再删除。, message: 【库存模型】已被智能体【销售助手】引用，不允许删除。,"
                + " confirm: 删除【财务模型】后将无法恢复，确定要删除吗？, success: 删除成功。]", list.getMessages().toString());
        // 701 and 702 remain, while 704 and its date config are removed.
        assertEquals(List.of(4000000701L, 4000000702L), listed());
        assertEquals(List.of(), Db.rows("select fid from t_cbi_aggregation_date_conf where fdatamodelid = 4000000704"));
    }

    @Test
    void deleteAsksAboutTheModelItDeletes() {
        // With 702 and 704 both selected, the confirm names only 财务模型, because the referenced 702
        // is not among the models to delete.
        Host.selectRows(list, "billlistap", List.of(4000000702L, 4000000704L));
        Host.operate(list, "delete");
        assertEquals("confirm: 删除【财务模型】后将无法恢复，确定要删除吗？", lastWithKind(list));
    }
}
