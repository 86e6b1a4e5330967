package kd.ai.chatbi.dbsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import chatbi.host.Db;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The customer database is the PostgreSQL that .ci/run starts (CHATBI_PG_URL). */
class DBSourceServiceTest {
    private static final String PG = System.getenv("CHATBI_PG_URL");
    private final DBSourceService service = new DBSourceService();
    private URI address;

    @BeforeEach
    void setUp() throws Exception {
        assumeTrue(PG != null, "CHATBI_PG_URL not set");
        address = URI.create(PG.substring("jdbc:".length()));
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("drop table if exists t_sales");
            st.execute("create table t_sales (region varchar(20), amount numeric(10,2), sold date)");
            st.execute("comment on column t_sales.region is '区域'");
            st.execute("insert into t_sales values ('北京', 1, null), ('上海', 2, null), ('北京', 3, null)");
        }
        Db.reset();
        load(101, "pg_sales", address.getPort(), "pg");
    }

    private void load(long id, String number, int port, String name) {
        Db.load("{\"chatbi_dbconfig_base\": [{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name
                + "\", \"dbtype\": \"" + DBType.PostgreSQL.getValue() + "\", \"ip\": \"" + address.getHost() + "\", \"port\": " + port
                + ", \"dbname\": \"" + address.getPath().substring(1) + "\", \"username\": \"postgres\", \"pwd\": \""
                + Encrypters.encode("secret") + "\"}]}");
    }

    @Test
    void registersTheRouteAndListsTablesAndColumnsOfTheCustomerDatabase() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(101L, "chatbi_dbconfig_base");
        assertTrue(service.registerDbSource(cfg));
        List<Object> regions = DB.query(DBSourceService.getDBRoute(cfg), "select distinct region from t_sales order by region",
                rs -> { List<Object> l = new java.util.ArrayList<>(); while (rs.next()) { l.add(rs.getString(1)); } return l; });
        assertEquals(List.of("上海", "北京"), regions);

        assertTrue(service.getTables("pg_sales").contains("t_sales"));
        Map<String, FieldInfo> fields = service.getFieldInfo("pg_sales", "t_sales").stream()
                .collect(Collectors.toMap(FieldInfo::getFieldName, f -> f));
        assertEquals(List.of("amount", "region", "sold"), fields.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals("区域", fields.get("region").getFieldComment());
        assertEquals(Types.VARCHAR, fields.get("region").getJDBCDataType());
        assertEquals(Types.NUMERIC, fields.get("amount").getJDBCDataType());
        assertEquals(Types.DATE, fields.get("sold").getJDBCDataType());

        service.destoryDataSource(List.of("pg_sales"));
        assertFalse(DB.isRegistered("pg_sales"));
    }

    @Test
    void anUnreachableAddressFailsTheRegistration() {
        load(102, "pg_wrong", 1, "wrong port");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(102L, "chatbi_dbconfig_base");
        assertFalse(service.registerDbSource(cfg));
        assertThrows(RuntimeException.class, () -> service.doRegisterDbSource(cfg));
        assertThrows(RuntimeException.class, () -> service.getTables("pg_wrong"));
    }

    @Test
    void aSecondConfigOfTheSameDatabaseIsNamedButNotTheConfigItself() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(101L, "chatbi_dbconfig_base");
        assertNull(service.checkSameDataSource(cfg));
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("chatbi_dbconfig_base");
        for (String key : new String[]{"dbtype", "ip", "port", "dbname"}) {
            copy.set(key, cfg.get(key));
        }
        assertEquals("该数据源配置已存在，数据源名称为：pg", service.checkSameDataSource(copy));
    }
}
