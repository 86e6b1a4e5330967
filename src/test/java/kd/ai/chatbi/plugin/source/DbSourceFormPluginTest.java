/*
 * Tests the guide for customer database connections. It covers connection checks, the rate limit,
 * saving a connection with an encoded password and a registered route, and deleting connections.
 * It also turns a table and its columns into a new source. Each test starts from two stored
 * connections, 711 and 712, and one source that uses 711. The guide opens with the PostgreSQL type
 * already chosen.
 */
package kd.ai.chatbi.plugin.source;

import static kd.ai.chatbi.TestKit.customerDb;
import static kd.ai.chatbi.TestKit.customerSql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.net.URI;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Customer database connections (test, save, delete) and a table and its fields into a new source. */
class DbSourceFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        // The connection-test counter is cached under the session id. Removing it keeps one test's
        // checks from counting against the next test's limit.
        CacheUtils.remove("datasource_register_frequency", RequestContext.get().getGlobalSessionId());
        Db.load("{\"bos_user\": [{\"id\": 1}], \"chatbi_dbconfig_base\": ["
                + "{\"id\": 711, \"number\": \"cbi_ext_pgs_used\", \"name\": \"运营库\", \"dbtype\": \"5\", \"ip\": \"127.0.0.1\", \"port\": 5432,"
                + " \"dbname\": \"ops\", \"username\": \"u\", \"characterset\": \"UTF-8\", \"status\": \"1\", \"modifydatefield\": \"2025-01-02 10:00:00\"},"
                + "{\"id\": 712, \"number\": \"cbi_ext_pgs_old\", \"name\": \"旧库\", \"dbtype\": \"5\", \"ip\": \"127.0.0.2\", \"port\": 5432,"
                + " \"dbname\": \"old\", \"username\": \"u\", \"status\": \"1\", \"modifydatefield\": \"2025-01-01 10:00:00\"}],"
                + " \"cbi_datasource\": [{\"id\": 501, \"name\": \"运营明细\", \"sourcetype\": \"5\", \"dbconfigid\": 711}]}");
    }

    /**
     * Field tips are left out so that list indexes count only errors, tips and confirms.
     */
    private static List<String> texts(FormView v) {
        return v.getMessages().stream().filter(m -> !"fieldtip".equals(m.kind)).map(m -> m.text).toList();
    }

    private static FormView guide() {
        return Host.open("cbi_datasource_guide_db", Map.of("datasource_select_type", "PostgreSQL"));
    }

    @Test
    void aNewConnectionIsTestedSavedEncodedAndOneOfItsTablesBecomesASource() throws SQLException {
        // user i17 of the customer database sees only its schema i17
        customerSql("DO $$BEGIN CREATE ROLE i17 LOGIN; EXCEPTION WHEN duplicate_object THEN NULL; END$$", "drop schema if exists i17 cascade",
                "create schema i17 authorization i17", "alter role i17 set search_path = i17",
                "create table i17.orders (region varchar(20), amount numeric(12,2))", "comment on column i17.orders.region is '地区'");
        // The test database is made ready before the guide opens. Role i17 sees only schema i17,
        // so orders is its only table.
        URI pg = customerDb();
        FormView v = guide();
        // The guide opens on the newest stored connection.
        assertEquals("运营库", v.getModel().getValue("name"));
        Host.click(v, "btn_adddb");
        Host.setValue(v, "name", "运营库");
        Host.click(v, "connectcheck");
        Host.setValue(v, "ip", pg.getHost());
        Host.setValue(v, "port", String.valueOf(pg.getPort()));
        Host.setValue(v, "dbname", pg.getPath().substring(1) + "?ssl=true");
        Host.setValue(v, "username", "i17");
        Host.setValue(v, "pwd", "secret");
        Host.click(v, "connectcheck");
        Host.setValue(v, "dbname", pg.getPath().substring(1));
        Host.click(v, "btn_next");
        Host.setValue(v, "name", "客户库");
        Host.click(v, "btn_next");
        // The five messages come in the order the checks fired. The name keeps clashing with
        // connection 711 until it becomes 客户库. The dbname carrying ?ssl=true is refused as a
        // connection-parameter character.
        assertEquals(List.of("必填参数不可为空。", "数据源名称重复，请修改。", "数据库名称格式无效，请确保名称不为空且不包含 ?、=、& 等用于连接参数的特殊字符。",
                "数据源名称重复，请修改。", "数据源名称重复，请修改。"), texts(v));

        // Saving writes the password only in its encoded form.
        Map<String, Object> saved = Db.rows("select fid, fnumber, fpwd_enp, fstatus from t_cbi_dbconfig where fname = '客户库'").get(0);
        assertEquals(Encrypters.encode("secret"), saved.get("fpwd_enp"));
        assertEquals("1", saved.get("fstatus"));
        // The generated number is the type prefix, eight digits and six lowercase letters, and a
        // route is registered under it.
        assertTrue(((String) saved.get("fnumber")).matches("cbi_ext_pgs_\\d{8}[a-z]{6}"));
        assertTrue(DB.isRegistered((String) saved.get("fnumber")));

        assertEquals("orders", v.getModel().getValue("table_name", 0));
        Host.rowClick(v, "dbentry", 0);
        // The column comment on region became its field name.
        assertEquals("地区", v.getModel().getValue("fieldname", 0));
        Host.checkRows(v, "entfieldentry", 0);
        Host.click(v, "btn_finsh");
        // With only the text column ticked, finish is refused. Index 5 follows the five messages
        // above.
        assertEquals("至少要有一个数值类型的字段。", texts(v).get(5));
        Host.checkRows(v, "entfieldentry", 1);
        Host.click(v, "btn_finsh");
        JSONObject source = JSON.parseObject(JSON.toJSONString(v.getReturnData())).getJSONArray("dataSourceList").getJSONObject(0);
        assertEquals("orders", source.getJSONObject("dataSetCreate_dataSource").getString("tablename"));
        assertEquals(saved.get("fid"), source.getJSONObject("dataSetCreate_dataSource").getLong("dbconfigid"));
        // Row 1 is the numeric amount column, so it was saved as a METRIC.
        assertEquals("METRIC", source.getJSONArray("dataSetCreate_dsMetaData").getJSONObject(1).getString("indextype"));
    }

    @Test
    void aUsedConnectionStaysAnUnusedOneGoesWithItsRoute() {
        // Connection 712 gets a route here so the test can see that deleting the connection
        // removes it.
        DB.registerDataSource("cbi_ext_pgs_old", "jdbc:postgresql://127.0.0.2:5432/old", "u", "");
        FormView v = guide();
        // The first delete hits the focused row 0. That is 运营库, which source 501 uses, so the
        // delete is refused.
        Host.operate(v, "deldbconfigentry");
        Host.rowClick(v, "entryentity", 1);
        Host.operate(v, "deldbconfigentry");
        Host.confirm(v, true);
        assertEquals(List.of("连接配置已被运营明细数据源引用，不允许删除。", "连接配置删除后将无法恢复，确定要删除该配置吗？", "连接配置删除成功。"), texts(v));
        assertEquals(List.of(Map.of("fname", "运营库")), Db.rows("select fname from t_cbi_dbconfig"));
        // Deleting the unused connection both removes its row and unregisters its route.
        assertFalse(DB.isRegistered("cbi_ext_pgs_old"));
    }

    @Test
    void connectionTestsAreCheckedAndRateLimited() {
        FormView v = guide();
        // A port above 65535 is refused before any connection is tried.
        Host.setValue(v, "port", "70000");
        Host.click(v, "connectcheck");
        Host.setValue(v, "port", "5432");
        // A host name is refused where an IP address is expected.
        Host.setValue(v, "ip", "db.example");
        Host.click(v, "connectcheck");
        Host.setValue(v, "ip", "127.0.0.1");
        Host.setValue(v, "port", "1");
        // Port 1 passes the checks but cannot connect. The loop runs until the frequency limit
        // turns a later click away.
        for (int i = 0; i < 8; i++) {
            Host.click(v, "connectcheck");
        }
        assertEquals(List.of("端口号范围0-65535。", "IP地址格式不正确。"), texts(v).subList(0, 2));
        assertEquals("连接失败，请检查各项配置。", texts(v).get(8));
        // Index 9 is the eighth click in the loop, refused for frequency instead of tried.
        assertEquals("请求太频繁，请一分钟后再试。", texts(v).get(9));
    }

    @Test
    void anUnsavedConnectionIsNotDeleted() {
        FormView v = guide();
        Host.click(v, "btn_adddb");
        // The new row was never saved, so the delete leaves both stored connections in place.
        Host.operate(v, "deldbconfigentry");
        assertEquals(2, Db.rows("select fid from t_cbi_dbconfig").size());
    }
}
