/*
 * Drives the database configuration screens against a live local PostgreSQL given by customerDb
 * and the host's data source registry. The card list filters by type, opens the bill for a
 * selected card, opens the new-database wizard, and unregisters a deleted configuration's source.
 * The wizard checks its fields and the connection, generates a number, then saves and registers
 * the configuration when moving to the next tab. Editing checks the name and the connection, asks
 * again when a data set uses the configuration, and re-registers it under a prefixed number.
 */
package kd.ai.chatbi.plugin;

import static kd.ai.chatbi.TestKit.customerDb;
import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.net.URI;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Database configuration cards, new-database wizard, edit and re-register. */
class DbConfigScreensTest {
    @BeforeEach
    void reset() {
        Host.reset();
        // Only user 1 exists, and the wizard's saved configuration is expected to name it as
        // creator.
        Db.load("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}]}");
    }

    /** A configuration row of the local PostgreSQL. */
    private static String pgRow(long id, String number, String name, String user) {
        // Host and port come from the customer database URI, and the database name is its path
        // without the leading slash; status starts at 0.
        URI pg = customerDb();
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"dbtype\": \"5\", \"ip\": \""
                + pg.getHost() + "\", \"port\": " + pg.getPort() + ", \"dbname\": \"" + pg.getPath().substring(1)
                + "\", \"username\": \"" + user + "\", \"status\": \"0\"}";
    }

    @Test
    void cardsFilterByTypeOpenAndDeleteWithTheirRegisteredSource() {
        Db.load("{\"chatbi_dbconfig_base\": [{\"id\": 701, \"number\": \"cbi_ext_mys_a\", \"name\": \"Sales\", \"dbtype\": \"6\"},"
                + "{\"id\": 702, \"number\": \"cbi_ext_ora_b\", \"name\": \"ERP\", \"dbtype\": \"2\"}]}");
        // Only card 701's source is registered, so deleting that card can be observed through
        // DB.isRegistered.
        DB.registerDataSource("cbi_ext_mys_a", "jdbc:mysql://127.0.0.1:1/sales", "bi", "");
        FormView list = Host.open("chatbi_dbconfig_base_list", null);
        BillList cards = (BillList) list.getControl("billlistap");
        // The mysql radio leaves one card, and its creator picture is replaced by the image for
        // that database type.
        Host.click(list, "radio_btn_mysql");
        assertEquals(1, cards.getRows().size());
        DynamicObject card = cards.getRows().get(0);
        assertEquals(701L, card.getPkValue());
        assertTrue(card.getDynamicObject("creater").getString("picturefield").endsWith("/chatbi/images/pc/datasource/mysqlrect.png"));

        Host.selectRows(list, "billlistap", List.of(701L));
        // Clicking the card panel with a row selected opens the bill with the row id passed as a
        // string.
        Host.click(list, "cardflexpanelap3");
        FormView bill = Host.lastOpened();
        assertEquals("chatbi_dbconfig_bill", bill.getFormId());
        assertEquals(Map.of("id", "701"), bill.getFormShowParameter().getCustomParam("data"));
        Host.close(bill);

        Host.operate(list, "new");
        assertEquals("chatbi_new_dbconfig", Host.lastOpened().getFormId());
        Host.close(Host.lastOpened());

        Host.selectRows(list, "billlistap", List.of(701L));
        Host.operate(list, "delete");
        assertFalse(DB.isRegistered("cbi_ext_mys_a"));
        assertEquals(0, cards.getRows().size());
    }

    private static FormView wizard(String name, String user, String port) {
        URI pg = customerDb();
        FormView v = Host.open("chatbi_new_dbconfig", null);
        Host.click(v, "postgresql");
        // Choosing PostgreSQL fills the port 5432 before any field is set.
        assertEquals("5432", String.valueOf(v.getModel().getValue("port")));
        Host.setValue(v, "name", name);
        Host.setValue(v, "ip", pg.getHost());
        Host.setValue(v, "port", port);
        Host.setValue(v, "dbname", pg.getPath().substring(1));
        Host.setValue(v, "username", user);
        return v;
    }

    @Test
    void theWizardChecksTheConnectionAndSavesARegisteredConfiguration() {
        FormView v = wizard("Customer PG", "postgres", String.valueOf(customerDb().getPort()));
        Host.click(v, "connectcheck");
        assertTrue(shown(v, "连接成功。"));
        String number = (String) v.getModel().getValue("number");
        // The generated number is the type prefix followed by eight digits and six lowercase
        // letters.
        assertTrue(number.matches("cbi_ext_pgs_\\d{8}[a-z]{6}"), number);

        // Next saves the configuration with status 1, registers its source and moves to the second
        // tab.
        Host.click(v, "btnnext");
        assertEquals("tabpageap2", ((kd.bos.form.container.Tab) v.getControl("guidecontent")).getCurrentTab());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("chatbi_dbconfig_base",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", number)});
        assertEquals("Customer PG", saved.getString("name"));
        assertEquals("1", saved.getString("status"));
        assertEquals(1L, saved.getDynamicObject("creater").getPkValue());
        assertTrue(DB.isRegistered(number));
    }

    @Test
    void theWizardRefusesBadInputTakenNamesDeadConnectionsAndKnownSources() {
        Db.load("{\"chatbi_dbconfig_base\": [" + pgRow(711, "cbi_ext_pgs_old", "Old PG", "postgres") + "]}");
        String port = String.valueOf(customerDb().getPort());
        // The user name carries a semicolon so the format check fails first; each later step fixes
        // one field and hits the next check.
        FormView v = wizard("New PG", "postgres;x", port);
        Host.click(v, "btnnext");
        assertTrue(shown(v, "用户名格式无效，请确保名称中不包含 ?、=、& 等用于连接参数的特殊字符。"));
        Host.setValue(v, "username", "postgres");
        Host.setValue(v, "dbname", "allowLoadLocalInfile");
        Host.click(v, "connectcheck");
        assertTrue(shown(v, "数据库名称检测到不安全的连接参数。为防止潜在的远程代码执行风险，系统已禁止此参数，请将其从配置中移除。"));
        Host.setValue(v, "dbname", customerDb().getPath().substring(1));
        Host.setValue(v, "port", "abc");
        Host.click(v, "connectcheck");
        assertTrue(shown(v, "请输入正确端口号"));
        // 70000 parses as a number but lies outside the range that next checks.
        Host.setValue(v, "port", "70000");
        Host.click(v, "btnnext");
        assertTrue(shown(v, "端口号范围0-65535。"));

        Host.setValue(v, "port", port);
        Host.setValue(v, "name", "Old PG");
        Host.click(v, "btnnext");
        assertTrue(shown(v, "数据源名称重复，请修改。"));
        Host.setValue(v, "name", "New PG");
        Host.setValue(v, "username", "nobody");
        Host.click(v, "connectcheck");
        assertTrue(shown(v, "连接失败。"));
        Host.click(v, "btnnext");
        assertTrue(shown(v, "连接失败，请检查配置。"));
        Host.setValue(v, "username", "postgres");
        Host.click(v, "btnnext");
        // Once the settings are valid and match the existing row's connection, next names that row
        // instead of saving a new one.
        assertTrue(shown(v, "该数据源配置已存在，数据源名称为：Old PG"));
        // Only the preloaded row exists, so none of the refused attempts saved anything.
        assertEquals(1, BusinessDataServiceHelper.load("chatbi_dbconfig_base", "id", null).length);
    }

    @Test
    void editingAConfigurationThatDataSetsUseAsksThenReRegistersIt() {
        Db.load("{\"chatbi_dbconfig_base\": [" + pgRow(711, "pg_used", "Used PG", "nobody") + ", " + pgRow(712, "cbi_ext_pgs_x", "Other PG", "postgres") + "],"
                + "\"gai_cbi_dataset\": [{\"id\": 801, \"number\": \"DS1\", \"dbconfigid\": 711}]}");
        // Row 711 holds the wrong user nobody and is referenced by data set 801.
        FormView bill = Host.openBill("chatbi_dbconfig_base", 711L);
        Host.setValue(bill, "name", "Other PG");
        Host.operate(bill, "save");
        Host.confirm(bill, true);
        assertTrue(shown(bill, "数据源名称重复，请修改。"));

        Host.setValue(bill, "name", "Used PG");
        Host.operate(bill, "save");
        Host.confirm(bill, true);
        // A failed connection leaves the model status at 0.
        assertTrue(shown(bill, "连接不可用"));
        assertEquals("0", bill.getModel().getValue("status"));

        Host.setValue(bill, "username", "postgres");
        Host.operate(bill, "save");
        // The count covers every message on the bill. With the working user, the in-use question
        // is raised three times by this point, and the next save raises it a fourth time.
        assertEquals(3, bill.getMessages().stream().filter(m -> m.text.startsWith("该数据源已被数据集引用")).count());
        Host.confirm(bill, true);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(711L, "chatbi_dbconfig_base");
        assertEquals("1", saved.getString("status"));
        // Re-registering prefixes the original number pg_used with cbi_ext_.
        assertEquals("cbi_ext_pg_used", saved.getString("number"));
        assertEquals("postgres", saved.getString("username"));

        Host.setValue(bill, "name", "Other PG");
        Host.operate(bill, "save");
        assertEquals(4, bill.getMessages().stream().filter(m -> m.text.startsWith("该数据源已被数据集引用")).count());
    }
}
