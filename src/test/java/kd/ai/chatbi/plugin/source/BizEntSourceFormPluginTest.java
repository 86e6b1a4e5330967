/*
 * Tests the guide that turns a business entity into a new source. Each test clears the host and
 * loads rows before it opens the form, so that order matters. A test then clicks an app node in
 * the tree, picks an entity row and ticks fields on the next page. Messages pile up on the view in
 * the order they were raised. The last assertions therefore read the whole history at once.
 */
package kd.ai.chatbi.plugin.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The guide that picks a business entity and its fields into a new source. */
class BizEntSourceFormPluginTest {

    @Test
    void pickAnEntityAndFieldsIntoANewSource() {
        Host.reset();
        Db.load("{" + SourceListPluginTest.APP + ", \"cbi_datasource\": [{\"id\": 501, \"name\": \"使用记录\"}]}");
        FormView guide = Host.open("cbi_datasource_guide_biz", null);
        ((TreeView) guide.getControl("apptree")).clickNode("2WZ1");
        // No entity row is focused yet, so this next raises the entity-required error that is the
        // first message below.
        Host.click(guide, "btn_next");
        Host.rowClick(guide, "ententry", 0);
        Host.click(guide, "btn_next");
        // No field is ticked, so finish only raises the at-least-one-field tip and the guide stays
        // open.
        Host.click(guide, "btn_finish");
        Host.checkRows(guide, "entfieldentry", 2, 3);
        // The label counts ticked rows against the 1000 limit: two rows ticked give 2/1000.
        assertEquals("已选（2/1000）", ((kd.bos.form.control.Label) guide.getControl("selected_number_label")).getText());

        // closing with picked fields asks first
        Host.close(guide);
        // Picked fields count as unsaved changes, so close raises a confirm instead of closing.
        assertFalse(guide.isClosed());
        // Answering no keeps the guide open, and the later finish now has both an entity and
        // fields.
        Host.confirm(guide, false);
        Host.click(guide, "btn_finish");
        // Each message is rendered as kind: text, in the order raised: the entity error, the field
        // tip and then the exit confirm.
        assertEquals("[error: 请选择一个实体, tip: 请选择至少一个字段, confirm: 检测到您有更改内容，是否不保存直接退出？]",
                guide.getMessages().toString());
        JSONObject back = JSON.parseObject(JSON.toJSONString(guide.getReturnData()));
        assertTrue(back.getBooleanValue("dataSetCreateSuccess"));
        assertEquals("4", back.getString("dataSourceType"));
        JSONObject source = back.getJSONArray("dataSourceList").getJSONObject(0);
        // the name is the entity's, numbered past the taken one
        assertEquals("使用记录_1", source.getJSONObject("dataSetCreate_dataSource").getString("name"));
        assertEquals("cbi_operation_manage", source.getJSONObject("dataSetCreate_dataSource").getString("tablename"));
        // The seq values start at 1 in pick order. The TEXT field became a DIMENSION and the NUM
        // field a METRIC. The sort features make the key order stable so the string compare holds.
        assertEquals("[{\"code\":\"username\",\"displayname\":\"用户名\",\"fieldcode\":\"username\",\"fieldname\":\"用户名\",\"fieldtype\":\"TEXT\",\"indextype\":\"DIMENSION\",\"seq\":1},"
                + "{\"code\":\"usecount\",\"displayname\":\"使用次数\",\"fieldcode\":\"usecount\",\"fieldname\":\"使用次数\",\"fieldtype\":\"NUM\",\"indextype\":\"METRIC\",\"seq\":2}]",
                JSON.toJSONString(source.get("dataSetCreate_dsMetaData"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField,
                        com.alibaba.fastjson.serializer.SerializerFeature.SortField));
    }

    @Test
    void theFieldsFollowTheFirstTickedEntity() {
        Host.reset();
        Db.load("{" + SourceListPluginTest.APP + "}");
        Db.load("{\"bos_appmenu\": [{\"id\": 22, \"app\": \"2WZ1\", \"name\": \"客户\", \"formid\": \"bd_customer\", \"entitynumber\": \"bd_customer\", \"seq\": 2}],"
                + " \"bos_formmeta\": [{\"id\": 32, \"number\": \"bd_customer\", \"name\": \"客户\", \"basedatafield\": 32}]}");
        FormView guide = Host.open("cbi_datasource_guide_biz", null);
        ((TreeView) guide.getControl("apptree")).clickNode("2WZ1");
        Host.rowClick(guide, "ententry", 0);
        Host.click(guide, "btn_next");
        Host.click(guide, "btn_prev");
        // row 1 is ticked first, the focus stays on row 0
        Host.selectRows(guide, "ententry", List.<Object>of(1, 0));
        Host.click(guide, "btn_next");
        // These are the customer entity's fields, so the field page follows the first ticked row
        // and not the focused one.
        assertEquals("[number, name, simplename, creditlimit]",
                guide.getModel().getEntryEntity("entfieldentry").stream().map(r -> r.getString("field_number")).toList().toString());
    }
}
