/*
 * Tests the vector-sync form for data set 702. The first test picks a text field in a transfer
 * picker and starts a task. The task runs in the background and writes texts into an embedding
 * store. The other tests seed a task row and drive pause, continue, cancel and a confirmed restart
 * on it. Each test reloads the database from a fixture. tearDown waits until no knowledge row has
 * status 0 and only then closes the shared store.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.await;
import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.form.control.TransferContainer;
import kd.bos.mvc.form.FormView;

/** Vectorising a data set's text dimensions, and pausing, continuing or cancelling the task. */
class DataSetVectorTest {
    /**
     * Opened per test. It is read to see which texts were stored under a sign and field code, and
     * closed in tearDown.
     */
    private EmbeddingStore store;

    @BeforeEach
    void setUp() {
        Host.reset();
        Db.loadFile(Path.of("examples/dataset-config/rows.json"));
        store = new EmbeddingStore();
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        // a started task ends before the next test empties the database
        await(50, () -> Db.rows("select fid from t_gai_cbi_knowledge where fstatus = 0").isEmpty());
        store.close();
    }

    private static FormView open() {
        // The form takes the data set id as a Long and the source type as a string.
        return Host.open("gai_cbi_sys_vector", Map.of("dataSetId", 702L, "dataSetSourceType", "4"));
    }

    /**
     * Reads the data set's own status, which the task moves. These tests see "0" while running,
     * "1" when done, "3" after pause and "5" after cancel.
     */
    private static Object dataSetStatus() {
        return Db.rows("select fstatus from t_gai_cbi_dataset where fid = 702").get(0).get("fstatus");
    }

    @Test
    void thePickedTextDimensionsAreVectorised() throws Exception {
        FormView v = open();
        Host.click(v, "btnok");
        // Confirm with no picked fields is refused before the mode is looked at.
        assertEquals("请选择向量化源字段后再发起向量化任务。", lastMessage(v));
        Host.operate(v, "bar_selectfile");
        FormView picker = Host.lastOpened();
        TransferContainer transfer = picker.getControl("transfercontainerap");
        // The picker lists the data set's text fields as code=name pairs with nothing selected.
        // Only "name" is moved across.
        assertEquals("items [number=编码, name=名称, phone=电话], selected []", transfer.toString());
        transfer.setSelectedData(List.of("name"));
        Host.click(picker, "btnok");
        // An empty mode is refused even once fields are picked. Mode "1" then starts the task.
        Host.setValue(v, "radiogroupfield", "");
        Host.click(v, "btnok");
        assertEquals("向量化模式不可为空，请先选择一种向量化模式", lastMessage(v));
        Host.setValue(v, "radiogroupfield", "1");
        Host.click(v, "btnok");

        // Starting returns a success flag to the caller. The vector record is written at once with
        // status "0" and the picked fields as a JSON map from code to display name.
        assertEquals(Map.of("dataSetVectorStartSuccess", true), v.getReturnData());
        assertEquals(List.of(Map.of("fstatus", "0", "ffields", "{\"name\":\"名称\"}")),
                Db.rows("select fstatus, ffields from t_gai_cbi_dataset_vector where fdatasetid = 702"));
        // Waits for the background task to set the data set status to "1". The assertion after it
        // fails the test if the task never did.
        await(100, () -> "1".equals(dataSetStatus()));
        assertEquals("1", dataSetStatus());
        // The stored texts for sign 702 and field name must be exactly admin and analyst. They are
        // compared as a set, so write order does not matter.
        assertEquals(Set.of("admin", "analyst"), Set.copyOf(store.texts("chatbi_knowledge", Map.of("sign", "702", "fieldCode", "name"))));
    }

    @Test
    void aRunningTaskIsPausedContinuedAndCancelled() throws InterruptedException {
        // Marks the data set as running and seeds a running task plus one knowledge row with
        // status 0, so the form opens on a task in progress.
        Db.exec("update t_gai_cbi_dataset set fstatus = '0' where fid = 702");
        Db.load("{\"gai_cbi_dataset_vector\": [{\"id\": 902, \"datasetid\": 702, \"status\": \"0\", \"fields\": \"{\\\"name\\\":\\\"名称\\\"}\","
                + " \"operator\": 1, \"createtime\": \"2025-01-02 10:00:00\"}],"
                + " \"gai_cbi_knowledge\": [{\"id\": 1, \"sign\": \"702\", \"type\": \"dimension\", \"sourcetype\": \"4\", \"fieldcode\": \"name\", \"status\": 0}]}");
        FormView v = open();
        // Status "0" shows as its label, and the fields JSON shows as the field's display name.
        assertEquals("同步中 名称", v.getModel().getValue("status", 0) + " " + v.getModel().getValue("fields", 0));
        Host.selectRows(v, "entryentity", List.of(0));
        // Pause needs a selected row. It sets the data set to "3", the row label to paused and the
        // knowledge row to 3, which here is read back as a number, not a string.
        Host.operate(v, "stop_vector");
        assertEquals("暂停向量同步成功", lastMessage(v));
        assertEquals("3 已暂停", dataSetStatus() + " " + v.getModel().getValue("status", 0));
        assertEquals(3, Db.rows("select fstatus from t_gai_cbi_knowledge").get(0).get("fstatus"));

        Host.selectRows(v, "entryentity", List.of(0));
        // Continue puts the data set back to "0" and only reports that sync is under way. The task
        // it queues runs later.
        Host.operate(v, "continue_vector");
        assertEquals("正在进行向量同步，请稍等", lastMessage(v));
        assertEquals("0", dataSetStatus());

        Host.selectRows(v, "entryentity", List.of(0));
        // Cancel sets "5" and deletes the knowledge rows. A second cancel on the same row is
        // refused because of that status.
        Host.operate(v, "cancel_vector");
        assertEquals("取消向量同步成功", lastMessage(v));
        assertEquals("5 已取消", dataSetStatus() + " " + v.getModel().getValue("status", 0));
        assertEquals(List.of(), Db.rows("select fid from t_gai_cbi_knowledge"));
        Host.selectRows(v, "entryentity", List.of(0));
        Host.operate(v, "cancel_vector");
        assertEquals("该数据集同步状态为【已取消】，无法取消", lastMessage(v));
        // the continued task, queued for a second, finds its knowledge gone
        Thread.sleep(1500);
    }

    @Test
    void aFinishedTaskIsNotPausedAndANewOneIsConfirmed() {
        // Seeds a finished task and marks the data set as finished, so pause has nothing to stop.
        Db.load("{\"gai_cbi_dataset_vector\": [{\"id\": 902, \"datasetid\": 702, \"status\": \"1\", \"fields\": \"{\\\"name\\\":\\\"名称\\\"}\","
                + " \"operator\": 1, \"createtime\": \"2025-01-02 10:00:00\"}]}");
        Db.exec("update t_gai_cbi_dataset set fstatus = '1' where fid = 702");
        FormView v = open();
        Host.selectRows(v, "entryentity", List.of(0));
        Host.operate(v, "stop_vector");
        assertEquals("该数据集已完成同步，无法暂停", lastMessage(v));

        // Mode "2" asks for a confirmation before it starts a new task. Only accepting the
        // confirmation starts it and sets the return data.
        Host.setValue(v, "radiogroupfield", "2");
        Host.click(v, "btnok");
        assertTrue(v.getConfirms().peekFirst().message.startsWith("点击确定后，系统将发起新的向量化任务"));
        Host.confirm(v, true);
        assertEquals(Map.of("dataSetVectorStartSuccess", true), v.getReturnData());
        // Records are read newest first and compared through their string form: a running record
        // for the adjusted fields, then a finished one with the success message.
        assertEquals("[{fstatus=0, fmessage=用户调整维度向量化字段}, {fstatus=1, fmessage=向量化成功，本次同步后总计有 0 行维度值数据可使用（去重存储）}]",
                Db.rows("select fstatus, fmessage from t_gai_cbi_dataset_vector where fdatasetid = 702 order by fcreatetime desc").toString());
    }
}
