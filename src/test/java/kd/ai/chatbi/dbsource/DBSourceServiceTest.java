/*
 * Runs DBSourceService and the data-source lookups against a real PostgreSQL customer database
 * whose address TestKit.customerDb gives. Before each test the customer table t_sales is recreated
 * with three rows and a column comment. The host is then reset, and config 101 is loaded together
 * with data source 201, of source type 5, that points at it. Saving the config through its bill
 * registers a data source under the config's number, and in this test getTables, getFieldInfo and
 * the dimension-value reads come after that save.
 */
package kd.ai.chatbi.dbsource;

import static kd.ai.chatbi.TestKit.customerDb;
import static kd.ai.chatbi.TestKit.customerSql;
import static kd.ai.chatbi.TestKit.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.net.URI;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The customer database is the PostgreSQL that .ci/run starts (CHATBI_PG_URL). */
class DBSourceServiceTest {
    /**
     * One service instance serves every test; its calls are given config numbers, not connection
     * details.
     */
    private final DBSourceService service = new DBSourceService();
    /**
     * Customer database address. load takes the host and the database name from it, the path
     * without its leading slash.
     */
    private URI address;

    @BeforeEach
    void setUp() throws Exception {
        address = customerDb();
        customerSql("drop table if exists t_sales", "create table t_sales (region varchar(20), amount numeric(10,2), sold date)",
                "comment on column t_sales.region is '区域'", "insert into t_sales values ('北京', 1, null), ('上海', 2, null), ('北京', 3, null)");
        Host.reset();
        load(101, "cbi_ext_pg_sales", address.getPort(), "pg");
        Db.load("{\"cbi_datasource\": [{\"id\": 201, \"sourcetype\": \"5\", \"tablename\": \"t_sales\", \"dbconfigid\": 101}]}");
    }

    /**
     * Port and name are parameters, so a config can point at an address with nothing listening.
     * The password is stored encoded with Encrypters, like a saved config.
     */
    private void load(long id, String number, int port, String name) {
        Db.load("{\"chatbi_dbconfig_base\": [{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name
                + "\", \"dbtype\": \"" + DBType.PostgreSQL.getValue() + "\", \"ip\": \"" + address.getHost() + "\", \"port\": " + port
                + ", \"dbname\": \"" + address.getPath().substring(1) + "\", \"username\": \"postgres\", \"pwd\": \""
                + Encrypters.encode("secret") + "\"}]}");
    }

    @Test
    void savingTheConfigRegistersItAndItsDataSourcesReadTheCustomerTables() {
        FormView bill = Host.openBill("chatbi_dbconfig_base", 101L);
        assertTrue(Host.operate(bill, "save").isSuccess());
        // A successful save sets status to 1; the failed save in the next test leaves it at 0.
        assertEquals("1", bill.getModel().getValue("status"));

        // Three rows with two regions give two distinct values, read through data source 201 and
        // its config 101.
        assertEquals(Set.of("北京", "上海"), new HashSet<>(DataModelMetricMapUtil.queryDimensionValue(201L, "region", null)));
        assertEquals(2, DataModelMetricMapUtil.countDimensionValue(201L, "region"));

        assertTrue(service.getTables("cbi_ext_pg_sales").contains("t_sales"));
        Map<String, FieldInfo> fields = service.getFieldInfo("cbi_ext_pg_sales", "t_sales").stream()
                .collect(Collectors.toMap(FieldInfo::getFieldName, f -> f));
        assertEquals(Set.of("amount", "region", "sold"), fields.keySet());
        assertEquals("区域", fields.get("region").getFieldComment());
        // Column types come back as java.sql.Types codes: VARCHAR, NUMERIC and DATE for the three
        // columns.
        assertEquals(Types.VARCHAR, fields.get("region").getJDBCDataType());
        assertEquals(Types.NUMERIC, fields.get("amount").getJDBCDataType());
        assertEquals(Types.DATE, fields.get("sold").getJDBCDataType());

        // Destroying by config number removes the registration that the save made.
        service.destoryDataSource(List.of("cbi_ext_pg_sales"));
        assertFalse(DB.isRegistered("cbi_ext_pg_sales"));
    }

    @Test
    void anUnreachableAddressFailsTheSave() {
        // Config 102 points at port 1 of the same host.
        load(102, "cbi_ext_pg_wrong", 1, "wrong port");
        FormView bill = Host.openBill("chatbi_dbconfig_base", 102L);
        assertFalse(Host.operate(bill, "save").isSuccess());
        assertEquals("0", bill.getModel().getValue("status"));
        assertTrue(shown(bill, "连接不可用"), bill.getMessages().toString());
        // The failed save registered nothing, so reading its tables throws.
        assertThrows(RuntimeException.class, () -> service.getTables("cbi_ext_pg_wrong"));
    }

    @Test
    void aSecondConfigOfTheSameDatabaseIsNamedButNotTheConfigItself() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(101L, "chatbi_dbconfig_base");
        // A stored config is not matched against itself. A new object with the same dbtype, ip,
        // port and dbname is reported with the existing config's name, pg.
        assertNull(service.checkSameDataSource(cfg));
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("chatbi_dbconfig_base");
        for (String key : new String[]{"dbtype", "ip", "port", "dbname"}) {
            copy.set(key, cfg.get(key));
        }
        assertEquals("该数据源配置已存在，数据源名称为：pg", service.checkSameDataSource(copy));
    }
}
