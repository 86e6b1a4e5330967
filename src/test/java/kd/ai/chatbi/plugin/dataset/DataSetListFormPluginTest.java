/*
 * Tests the data set list: new, delete, copy and vector sync, each driven as a list operation on
 * the billlistap grid. Before each test the Host is reset, the rows of examples/dataset/rows.json
 * are loaded, a local VectorServer is started and pointed to through ai.vdb.default, and the list
 * is opened. After each test the properties that the tests set are cleared and the server is
 * closed, so no test sees another test's settings.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.host.Uploads;
import chatbi.servers.vector.VectorServer;
import kd.ai.chatbi.TestKit;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The data set list (new, delete, copy, vector sync). Rows: examples/dataset/rows.json. */
class DataSetListFormPluginTest {
    /**
     * Started fresh for every test and closed in close().
     */
    private VectorServer server;
    private FormView list;

    @BeforeEach
    void open() {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset/rows.json"));
        server = new VectorServer("k").start();
        System.setProperty("ai.vdb.default", server.url());
        list = Host.open("gai_cbi_dataset_list", null);
    }

    @AfterEach
    void close() {
        System.clearProperty("ai.vdb.default");
        System.clearProperty("chatbi_exp_permission");
        System.clearProperty("chatbi_predata_gai_cbi_dataset");
        server.close();
    }

    /**
     * Returns the ids currently shown in the list grid.
     */
    private List<Object> listed() {
        return TestKit.listed(list, "billlistap");
    }

    /**
     * Replaces the list selection with the given ids.
     */
    private void select(Object... ids) {
        Host.selectRows(list, "billlistap", List.of(ids));
    }

    @Test
    void newOpensTheSourceChooser() {
        Host.operate(list, "bar_new");
        FormView chooser = Host.lastOpened();
        assertEquals("gai_cbi_dataset_select", chooser.getFormId());
        // The chooser is opened as a child of the list.
        assertEquals(list, chooser.getParentView());
    }

    @Test
    void deleteDropsTheDataSetWithItsVectorRecordsUnlessAThemeUsesIt() {
        select(601L, 602L);
        Host.operate(list, "delete");
        // Data set 601 (sales) is used by a theme, so the whole batch is refused and both rows
        // stay listed.
        assertEquals("【sales】已被主题库【销售主题】引用，不允许删除", lastMessage(list));
        assertEquals(List.of(601L, 602L), listed());

        // Creating the physical table first lets the test check that the delete drops it as well.
        Db.exec("create table t_cbi_a_602 (fid bigint primary key, fcolumn0 varchar(520))");
        select(602L);
        Host.operate(list, "delete");
        assertEquals(List.of(601L), listed());
        // Deleting 602 removes its table along with its vector, knowledge and dimension config
        // rows, which the checks below confirm one by one.
        assertEquals(List.of(), Db.rows("select table_name from information_schema.tables where lower(table_name) = 't_cbi_a_602'"));
        assertEquals(List.of(), Db.rows("select fid from t_gai_cbi_dataset_vector where fdatasetid = 602"));
        assertEquals(List.of(), Db.rows("select fid from t_gai_cbi_knowledge where fsign = '602'"));
        assertEquals(List.of(), Db.rows("select fid from t_cbi_dimen_att_config where fdatasetid = 602"));
    }

    @Test
    void presetDataSetsOfOthersAreNotDeleted() {
        // These two properties mark ds20250101002, the number of 602, as preset data.
        System.setProperty("chatbi_exp_permission", "true");
        System.setProperty("chatbi_predata_gai_cbi_dataset", "ds20250101002");
        select(602L);
        Host.operate(list, "delete");
        assertEquals("不允许删除预置数据", lastMessage(list));
        assertEquals(List.of(601L, 602L), listed());
    }

    @Test
    void copyOpensAnUnnamedCopyWithTheFile() {
        byte[] csv = "地区,金额\n华东,1\n".getBytes(StandardCharsets.UTF_8);
        // Stores a CSV attachment on 601 so the test can check that the copy carries it over.
        AttachmentServiceHelper.saveTempAttachments("gai_cbi_dataset", 601L, "ai", Map.of("odsfile", List.of(Uploads.attachment("sales.csv", csv))));
        select(601L, 602L);
        Host.operate(list, "bar_copy");
        // Only one row can be copied at a time.
        assertEquals("不支持批量复制，请重新选择数据。", lastMessage(list));

        select(601L);
        Host.operate(list, "bar_copy");
        FormView copy = Host.lastOpened();
        assertEquals("gai_cbi_dataset", copy.getFormId());
        Object id = copy.getModel().getDataEntity().getPkValue();
        // The copy gets a new id and an empty name.
        assertEquals("", BusinessDataServiceHelper.loadSingle(id, "gai_cbi_dataset").getString("name"));
        assertEquals("4", copy.getModel().getValue("status"));
        assertEquals(3, copy.getModel().getEntryRowCount("fieldmeta"));
        // The list still shows only 601 and 602 after a refresh, so the copy does not appear in
        // the list at this point.
        Host.operate(list, "refresh");
        assertEquals(List.of(601L, 602L), listed());

        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("gai_cbi_dataset", String.valueOf(id), "odsfile");
        assertEquals("sales.csv", files.get(0).get("name"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String url = (String) files.get(0).get("url");
        // The url carries the file path after "path=", so five characters are skipped to reach it
        // before downloading.
        FileServiceFactory.getAttachmentFileService().download(url.substring(url.indexOf("path=") + 5), out, null);
        // The copied file has the same bytes as the original.
        assertArrayEquals(csv, out.toByteArray());
    }

    @Test
    void vectorSyncShowsItsFailureAndReportsANewTask() {
        select(602L);
        Host.operate(list, "failview");
        // failview shows the failure message stored on 602.
        assertEquals("embedding service down", lastMessage(list));
        Db.exec("update t_gai_cbi_dataset set fmessage = null where fid = 602");
        Host.hyperLinkClick(list, "billlistap", "status", 1);
        // With no stored message, the status link falls back to the generic failure text.
        assertEquals("向量同步失败,请重试", lastMessage(list));

        Host.operate(list, "asyvector");
        FormView task = Host.lastOpened();
        assertEquals("gai_cbi_sys_vector", task.getFormId());
        // The sync task form receives the selected id as dataSetId.
        assertEquals(602L, task.getFormShowParameter().getCustomParam("dataSetId"));
        // Returning the start flag and closing the task makes the list report success.
        task.returnDataToParent(Map.of("dataSetVectorStartSuccess", true));
        Host.close(task);
        assertEquals("发起向量化任务成功", lastMessage(list));
        assertTrue(listed().contains(602L));
    }
}
