/*
 * Tests of the data source list and its card actions. open() resets the harness and loads two
 * users, an app with one menu and form, three sources, a data model whose date configuration
 * references source 501, and a value mapping on source 503, then opens the list. Tests browse and
 * filter the cards, open the selected card, create a source through the chooser and its guides,
 * and delete. Deleting checks for model references, asks for confirmation, removes the source's
 * value mapping, and refuses a user whose data rule does not reach the source. Messages pile up on
 * the list view, so assertions compare either the whole message list or only the last one.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.lastWithKind;
import static kd.ai.chatbi.TestKit.listed;
import static kd.ai.chatbi.TestKit.withoutAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Browse, filter, search and open, new through the guides (the editor opens) and delete. */
class SourceListPluginTest {
    /**
     * JSON fragment spliced into the Db.load payload. It supplies the cloud, app 2WZ1, the menu
     * and the form meta that the business entity guide shows; the menu name 使用记录 becomes the new
     * source's name.
     */
    static final String APP = "\"bos_cloud\": [{\"id\": 11, \"number\": \"AI\", \"name\": \"人工智能云\"}],"
            + " \"bos_app\": [{\"id\": \"2WZ1\", \"number\": \"chatbi\", \"name\": \"智能分析\", \"cloud\": 11}],"
            + " \"bos_appmenu\": [{\"id\": 21, \"app\": \"2WZ1\", \"name\": \"使用记录\", \"formid\": \"cbi_operation_manage\","
            + " \"entitynumber\": \"cbi_operation_manage\", \"seq\": 1}],"
            + " \"bos_formmeta\": [{\"id\": 31, \"number\": \"cbi_operation_manage\", \"name\": \"使用记录\", \"basedatafield\": 31}]";

    private FormView list;

    @BeforeEach
    void open() {
        Host.reset();
        // Source 501 is referenced by model 701 through its date entries, so its deletion is
        // refused; source 503 has mapping 901, which must disappear once 503 is deleted.
        Db.load("{\"bos_user\": [{\"id\": 1, \"name\": \"Admin\"}, {\"id\": 2, \"name\": \"Zhang\"}], " + APP + ","
                + " \"cbi_datasource\": [{\"id\": 501, \"name\": \"销售明细\", \"sourcetype\": \"4\", \"creator\": 1},"
                + " {\"id\": 502, \"name\": \"客户库\", \"sourcetype\": \"5\", \"creator\": 1},"
                + " {\"id\": 503, \"name\": \"区域销售\", \"sourcetype\": \"2\", \"creator\": 2}],"
                + " \"cbi_agent_datamodel\": [{\"id\": 701, \"name\": \"经营分析\"}],"
                + " \"cbi_aggregation_date_conf\": [{\"id\": 801, \"datamodelid\": 701, \"dateentity\": [{\"datasourceid\": 501}]}],"
                + " \"cbi_dsvalue_mapping\": [{\"id\": 901, \"datasourceid\": 503}]}");
        list = Host.open("cbi_datasource_list", null);
    }

    /**
     * The primary keys of the cards currently shown, in display order.
     */
    private List<Object> cards() {
        return listed(list, "billlistap");
    }

    private void select(long id) {
        // Ticks only the one card, replacing any earlier selection.
        Host.selectRows(list, "billlistap", List.of(id));
    }

    @Test
    void browseFilterSearchAndOpenACard() {
        assertEquals(List.of(501L, 502L, 503L), cards());
        Host.click(list, "btn_db");
        // The btn_db filter leaves only source 502.
        assertEquals(List.of(502L), cards());
        Host.click(list, "btn_all");
        ((Search) list.getControl("card_searchap")).search("销售");
        // btn_all clears the type filter first, so the search for 销售 runs over every card and
        // matches 501 and 503.
        assertEquals(List.of(501L, 503L), cards());

        select(503);
        // This panel opens the editor of the selected card in the list's context, which is why
        // openFrom reads list.
        Host.click(list, "cardflexpanelap4");
        FormView bill = Host.lastOpened();
        assertEquals("cbi_datasource", bill.getFormId());
        assertEquals("区域销售", bill.getModel().getValue("name"));
        assertEquals("list", bill.getFormShowParameter().getCustomParam("openDataSource_openFrom"));
        Host.close(bill);

        // a card whose source was deleted meanwhile
        select(501);
        // Removing the row behind the list's back stands in for a deletion made elsewhere; the
        // click then reports it and refreshes the cards.
        Db.exec("delete from t_cbi_datasource where fid = 501");
        Host.click(list, "cardflexpanelap4");
        assertEquals("tip: 该数据源已被删除。", list.getMessages().get(0).toString());
        assertEquals(List.of(503L), cards());
    }

    @Test
    void newSourceThroughTheBusinessEntityGuideOpensItsEditor() {
        // New opens the kind chooser, and its kdmetaentry row leads to the business entity guide.
        Host.operate(list, "new");
        FormView select = Host.lastOpened();
        assertEquals("cbi_datasource_select", select.getFormId());
        Host.rowClick(select, "kdmetaentry", 0);
        FormView guide = Host.lastOpened();
        assertEquals("cbi_datasource_guide_biz", guide.getFormId());
        ((TreeView) guide.getControl("apptree")).clickNode("2WZ1");
        Host.rowClick(guide, "ententry", 0);
        Host.click(guide, "btn_next");
        Host.checkRows(guide, "entfieldentry", 3);
        Host.click(guide, "btn_finish");

        // The success message lands on the chooser, while the new editor is parented to the list
        // and filled from the chosen form meta.
        assertEquals("[success: 新增数据源成功。]", select.getMessages().toString());
        FormView editor = Host.lastOpened();
        assertEquals("cbi_datasource", editor.getFormId());
        assertEquals(list, editor.getParentView());
        assertEquals("使用记录", editor.getModel().getValue("name"));
        assertEquals("usecount", editor.getModel().getValue("fieldcode", 0));
        assertEquals("METRIC", editor.getModel().getValue("indextype", 0));
    }

    @Test
    void theChooserOpensTheGuideOfEachKind() {
        FormView select = Host.open("cbi_datasource_select", null);
        List<String> opened = new ArrayList<>();
        // Seven chooser cards; the three db cards share one guide form and differ only in
        // datasource_select_type, while the others leave it empty.
        for (String card : List.of("excelentry", "kdmetaentry", "dbentry", "dbentry1", "dbentry2", "trdentry", "datacloudentry")) {
            Host.rowClick(select, card, 0);
            FormView guide = Host.lastOpened();
            opened.add(guide.getFormId() + " " + guide.getFormShowParameter().getCustomParam("datasource_select_type"));
            // Marks the guide unchanged before closing it, so the close runs with no pending
            // edits.
            guide.getModel().setDataChanged(false);
            Host.close(guide);
            // closing a guide without creating anything leaves the chooser open and silent
            assertFalse(select.isClosed());
            assertEquals(List.of(), select.getMessages());
        }
        assertEquals(List.of("cbi_datasource_guide_ods ", "cbi_datasource_guide_biz ", "cbi_datasource_guide_db MySQL",
                "cbi_datasource_guide_db PostgreSQL", "cbi_datasource_guide_db Oracle", "cbi_datasource_guide_trd ", "cbi_ds_guide_datacloud "), opened);
    }

    @Test
    void deleteChecksReferencesAndPermissionThenDropsTheMapping() {
        select(501);
        // The first delete is refused because model 经营分析 uses 销售明细, and no confirmation is asked.
        Host.operate(list, "card_delete");
        select(503);
        Host.operate(list, "card_delete");
        // Declining the confirmation leaves both the source and its mapping in place.
        Host.confirm(list, false);
        assertEquals(1, Db.rows("select fid from t_cbi_dsvalue_mapping").size());
        select(503);
        Host.operate(list, "card_delete");
        // Accepting deletes 503 together with mapping 901, leaving cards 501 and 502.
        Host.confirm(list, true);
        assertEquals("[message: 【销售明细】已被【经营分析】数据模型引用，不允许删除, confirm: 删除【区域销售】后将无法恢复，确定要删除吗？,"
                + " confirm: 删除【区域销售】后将无法恢复，确定要删除吗？, success: 删除成功。]", list.getMessages().toString());
        assertEquals(List.of(501L, 502L), cards());
        assertEquals(List.of(), Db.rows("select fid from t_cbi_dsvalue_mapping"));

        // no admin, and a data rule that reaches only the sources of user 2
        withoutAdmin("{\"entity\": \"cbi_datasource\", \"filter\": [\"creator\", \"=\", 2]}", null, () -> {
            select(502);
            Host.operate(list, "card_delete");
        });
        assertEquals("tip: 您没有权限删除该数据源。", lastWithKind(list));
        assertEquals(List.of(501L, 502L), cards());
    }
}
