/*
 * Exercises the metric-tree tab, which is view 1 of openTab, by sending the custom events its tree
 * control raises. update sets a node's formula over metric ids, and changeName renames a tree. A
 * tree is started by the addmetrictree operation followed by a selectmetric value. The tests check
 * the saved root and JSON content in t_cbi_metric_tree_entry, the formula messages, deletion of
 * the selected tree, and that a rename still reaches its own tree after trees were added for child
 * metrics.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** Metric decomposition trees on the model detail's metric-tree tab. */
class DataModelMetricTreeTest {

    private FormView trees;

    @BeforeEach
    void open() {
        trees = DataModelSemConfigPluginTest.openTab("cbi_metric_tree")[1];
    }

    /**
     * Builds the event JSON by plain concatenation, so ids and formulas must not contain quotes; a
     * formula names metrics by id, for example "9012 * 9013".
     */
    private void update(String parentId, String formula) {
        Host.customEvent(trees, "indicatortree", "update", "{\"parentId\": \"" + parentId + "\", \"formula\": \"" + formula + "\"}");
    }

    /**
     * The operation adds the tree and the selectmetric value fixes its root; the tree's default
     * name comes from the root's name, for example 9011 gives 销售额指标树.
     */
    private void addTree(String rootMetric) {
        Host.operate(trees, "addmetrictree");
        Host.setValue(trees, "selectmetric", rootMetric);
    }

    @Test
    void buildAndSaveATree() {
        addTree("9011");
        assertEquals("销售额指标树", trees.getModel().getValue("metrictreename", 0));
        update("9011", "9012 * 9013");
        Host.operate(trees, "save");
        // Exactly one row is saved, holding the root id and the serialized tree.
        List<Map<String, Object>> saved = Db.rows("select frootmetric, fmetrictreecontent from t_cbi_metric_tree_entry");
        assertEquals(1, saved.size());
        assertEquals(9011L, ((Number) saved.get(0).get("frootmetric")).longValue());
        String content = (String) saved.get(0).get("fmetrictreecontent");
        // The serialized tree holds the formula and a child node titled 单价; the content is passed
        // as the failure message so a mismatch shows the whole JSON.
        assertTrue(content.contains("\"formula\":\"9012 * 9013\"") && content.contains("\"title\":\"单价\""), content);
    }

    @Test
    void formulaRules() {
        addTree("9011");
        // A dangling operator ("9012 *") and a lone operand ("9012") both fail the same legality
        // check.
        update("9011", "9012 *");
        assertEquals("计算公式未通过合法性校验，请确认。", lastMessage(trees));
        update("9011", "9012");
        assertEquals("计算公式未通过合法性校验，请确认。", lastMessage(trees));
        // Subtracting a metric from itself is refused as cancelling out.
        update("9011", "9012 - 9012");
        assertEquals("公式校验不通过，存在指标抵消（例如”销售额-销售额“），请检查配置。", lastMessage(trees));
        // Restores a valid formula, so 9012 and 9013 sit below 9011; a tree rooted at 9013 whose
        // formula uses 9011 would then put 9011 below its own child, and that is refused.
        update("9011", "9012 * 9013");
        addTree("9013");
        update("9013", "9011 / 9012");
        assertEquals("公式校验不通过，不可选择销售额作为当前指标的下游指标，请检查配置。", lastMessage(trees));
        // 未命名指标树 is the initial name, so a tree may not keep it.
        Host.customEvent(trees, "indicatortree", "changeName", "{\"id\": \"9013\", \"name\": \"未命名指标树\"}");
        assertEquals("该名称为初始化名称，不能作为当前指标树名称使用，请修改后再保存。", lastMessage(trees));
    }

    @Test
    void deleteTheSelectedTree() {
        addTree("9011");
        addTree("9013");
        ((TreeView) trees.getControl("treeviewap")).clickNode("0");
        // Trees are keyed by root metric id (see clicking "9013" below), so with node "0" selected
        // no tree is chosen and deletion asks for a selection first.
        Host.operate(trees, "deletemetrictree");
        assertEquals("请先选择要删除的指标树。", lastMessage(trees));
        ((TreeView) trees.getControl("treeviewap")).clickNode("9013");
        Host.operate(trees, "deletemetrictree");
        // The deletion takes effect only after the confirmation is answered yes; the save then
        // leaves just the 9011 tree.
        Host.confirm(trees, true);
        Host.operate(trees, "save");
        assertEquals(List.of(Map.of("frootmetric", 9011L)), Db.rows("select frootmetric from t_cbi_metric_tree_entry"));
    }

    @Test
    void renameAfterAddingATreeForAChildMetricHitsItsOwnTree() throws InterruptedException {
        // looking up 销量 (a child in 销售额's tree) must not reorder the rows the rename addresses
        addTree("9011");
        update("9011", "9012 * 9013");
        addTree("9013");
        Thread.sleep(5);
        ((TreeView) trees.getControl("treeviewap")).clickNode("9011");
        update("9011", "9012 + 9013");
        // 9012 is a child in 9011's tree; adding its tree must not change which stored row the
        // following rename of 9011 updates.
        addTree("9012");
        Host.customEvent(trees, "indicatortree", "changeName", "{\"id\": \"9011\", \"name\": \"收入拆解\"}");
        Host.operate(trees, "save");
        // Filters by root 9011, so only that tree's stored name is checked.
        assertEquals(List.of(Map.of("fmetrictreename", "收入拆解")), Db.rows("select fmetrictreename from t_cbi_metric_tree_entry where frootmetric = 9011"));
    }
}
