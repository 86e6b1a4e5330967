/*
 * Walks the business-entity data-set wizard page by page. pickEntity clicks an app node, takes the
 * first entity and moves on to field selection. Each ticked field row adds one field card. The
 * filter and field-setting pages follow, and the last next runs a progress task that writes the
 * data set and its field metadata. Further tests cover unticking fields, the messages of required
 * steps and the case where no apps exist.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.runProgress;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** A data set over a business entity the user may use (app, entity, fields, filter, settings). Rows: examples/dataset/biz-rows.json. */
class BizEntDataSetSelectFormPluginTest {
    private FormView wizard;

    @BeforeEach
    void open() {
        Host.reset();
        // The rows are loaded before the wizard opens, so the app tree has nodes to click.
        Db.loadFile(Path.of("examples/dataset/biz-rows.json"));
        wizard = Host.open("gai_cbi_dataset_guide_biz", null);
    }

    private void pickEntity() {
        ((TreeView) wizard.getControl("apptree")).clickNode("2WZ1");
        Host.rowClick(wizard, "ententry", 0);
        Host.click(wizard, "btn_next");
    }

    private String page() {
        return ((Tab) wizard.getControl("tabap")).getCurrentTab();
    }

    @Test
    void createsADataSetOverTheEntity() {
        pickEntity();
        assertEquals("selectfield", page());
        // Ticking rows 2, 3 and 4 gives three field cards.
        Host.checkRows(wizard, "entfieldentry", 2, 3, 4);
        assertEquals(3, wizard.getModel().getEntryRowCount("field_card_entry"));
        Host.click(wizard, "btn_next");
        assertEquals("setdatafilter", page());
        Host.click(wizard, "btn_next");
        // The name defaults to the entity's name, 使用记录, and field row 1 is typed METRIC.
        assertEquals("使用记录", wizard.getModel().getValue("name"));
        assertEquals("METRIC", wizard.getModel().getValue("indextype", 1));
        Host.click(wizard, "btn_next");
        // runProgress runs the background save to its end, so the data-set tables can be read
        // right after.
        runProgress(wizard);
        Map<String, Object> row = Db.rows("select fid, fsourcetype, ftablename, fappid, fcloudid, fentityname, fstatus from t_gai_cbi_dataset").get(0);
        assertEquals(List.of("4", "cbi_operation_manage", "2WZ1", "11", "使用记录", "4"),
                List.of(row.get("fsourcetype"), row.get("ftablename"), row.get("fappid"), row.get("fcloudid"), row.get("fentityname"), row.get("fstatus")));
        // Metadata rows in fseq order hold the ticked fields in the order they were ticked.
        assertEquals(List.of("username", "usecount", "computertime"), Db.rows("select ffieldcode from t_gai_cbi_dataset_meta where fid = ? order by fseq",
                row.get("fid")).stream().map(r -> r.get("ffieldcode")).toList());
    }

    @Test
    void untickedFieldsLoseTheirCards() {
        pickEntity();
        Host.checkRows(wizard, "entfieldentry", 2, 3, 4);
        // Selecting only row 2 unticks rows 3 and 4, and their cards are removed.
        Host.selectRows(wizard, "entfieldentry", List.of(2));
        assertEquals(1, wizard.getModel().getEntryRowCount("field_card_entry"));
    }

    @Test
    void anEntityFieldsAndANumberAreRequired() {
        // Each next without its requirement stays put: first no entity, then no field; with one
        // field ticked, three more nexts reach the settings page, where the lack of a numeric
        // field keeps the wizard on fieldsetting.
        Host.click(wizard, "btn_next");
        assertEquals("请选择一个实体", lastMessage(wizard));
        pickEntity();
        Host.click(wizard, "btn_next");
        assertEquals("请选择至少一个字段", lastMessage(wizard));
        Host.checkRows(wizard, "entfieldentry", 2);
        Host.click(wizard, "btn_next");
        Host.click(wizard, "btn_next");
        Host.click(wizard, "btn_next");
        assertEquals("至少要有一个数值类型的字段。", lastMessage(wizard));
        assertEquals("fieldsetting", page());
    }

    @Test
    void noAppsNoTree() {
        // A reset without loading rows leaves no apps, so opening reports it and the tree stays
        // empty.
        Host.reset();
        wizard = Host.open("gai_cbi_dataset_guide_biz", null);
        assertEquals("没有获取到应用", lastMessage(wizard));
    }
}
