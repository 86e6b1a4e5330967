/*
 * Tests of third-party metric bindings and their list. Each test resets the harness and loads
 * fixture rows whose $metric placeholder is replaced with the SampleMetricPlugin class name. The
 * single form must fetch its metric model through executeimpl before save succeeds, and
 * executeimpl needs an app. Publish moves a row's fstatus to announced and offline moves it to
 * offline, either on the form or for the ticked rows of the list.
 */
package kd.ai.chatbi.plugin.externaltheme;

import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.lastWithKind;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Db;
import chatbi.host.Host;
import chatbi.servers.metric.SampleMetricPlugin;
import kd.bos.mvc.form.FormView;

/** A third-party metric binding with its model fetched from the metric plug-in; publish and offline, one by one or in bulk. */
class CbiTrdMetricTest {

    @BeforeEach
    void load() throws Exception {
        Host.reset();
        // The placeholder is replaced before loading, so the stored rows name a class that can be
        // loaded.
        Db.load(Files.readString(Path.of("examples/external-theme/metric-rows.json")).replace("$metric", SampleMetricPlugin.class.getName()));
    }

    private static String status(long id) {
        // Reads the stored status of one binding; get(0) throws IndexOutOfBoundsException if no
        // row has that id.
        return (String) Db.rows("select fstatus from t_cbi_trd_metric where fid = ?", id).get(0).get("fstatus");
    }

    @Test
    void bindingFetchesItsModelAndIsSavedThenPublished() {
        // Registers the model for number M1, which executeimpl later fetches into metriccontent.
        SampleMetricPlugin.defineModel("M1", JSON.parseObject("{\"type\": \"single\", \"metrics\": [{\"id\": \"m1\", \"code\": \"sales\", \"name\": \"销售额\"}]}"));
        FormView v = Host.open("cbi_trd_metric", null);
        Host.setValue(v, "number", "M1");
        Host.setValue(v, "implclass", SampleMetricPlugin.class.getName());
        assertFalse(Host.operate(v, "save").isSuccess());
        assertEquals("指标模型定义不可为空，请先点击【获取指标模型定义】获取模型内容", lastMessage(v));
        // A second save is still refused, because the model has not been fetched yet.
        assertFalse(Host.operate(v, "save").isSuccess());
        // Fetching without an app fails with a prompt to choose one, so appid is set next.
        assertFalse(Host.operate(v, "executeimpl").isSuccess());
        assertEquals("请选择所属应用", lastMessage(v));
        Host.f7(v, "appid", "4000000201", -1);
        Host.operate(v, "executeimpl");
        assertEquals("指标模型定义获取成功", lastMessage(v));
        assertEquals("sales", JSON.parseObject((String) v.getModel().getValue("metriccontent")).getJSONArray("metrics").getJSONObject(0).get("code"));
        assertTrue(Host.operate(v, "save").isSuccess());
        Host.operate(v, "bar_publish");
        assertEquals("发布成功。", lastMessage(v));
        // The id only exists after the successful save, and it is read as a Long.
        assertEquals("announced", status((Long) v.getModel().getValue("id")));
        // Once the binding is published, the publish button is hidden.
        assertFalse(v.isVisible("bar_publish"));
    }

    @Test
    void unknownPlugInClassLeavesTheFailureInTheContent() {
        FormView v = Host.open("cbi_trd_metric", null);
        Host.setValue(v, "number", "M1");
        // A class name that cannot be found makes the fetch fail with an error-kind message, and
        // the failure text, which names the class, is kept in metriccontent.
        Host.setValue(v, "implclass", "no.such.MetricPlugin");
        Host.f7(v, "appid", "4000000201", -1);
        Host.operate(v, "executeimpl");
        assertEquals("error: 指标模型定义获取失败", lastWithKind(v));
        assertTrue(String.valueOf(v.getModel().getValue("metriccontent")).contains("no.such.MetricPlugin"));
    }

    @Test
    void listPublishesAndTakesOfflineTheTickedRows() {
        FormView list = Host.open("cbi_trd_metric_list", null);
        // Offline with no ticked rows is refused with a prompt to choose data.
        Host.operate(list, "bar_offline");
        assertEquals("请选择要执行的数据。", lastMessage(list));
        Host.selectRows(list, "billlistap", List.of(4000000701L, 4000000702L));
        Host.operate(list, "bar_publish");
        assertEquals(List.of("announced", "announced"), List.of(status(4000000701L), status(4000000702L)));
        Host.selectRows(list, "billlistap", List.of(4000000702L));
        Host.operate(list, "bar_offline");
        assertEquals("下线成功。", lastMessage(list));
        // Only the ticked row 4000000702 goes offline; 4000000701 stays announced.
        assertEquals(List.of("announced", "offline"), List.of(status(4000000701L), status(4000000702L)));
        // The number link on list row 0 opens the editor of binding 4000000701.
        Host.hyperLinkClick(list, "billlistap", "number", 0);
        assertEquals(4000000701L, Host.lastOpened().getModel().getValue("id"));
    }
}
