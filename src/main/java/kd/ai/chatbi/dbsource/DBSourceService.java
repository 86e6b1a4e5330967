/*
 * Works with the customer databases stored as chatbi_dbconfig_base rows. Every use goes through
 * getDBRoute, which removes the data source under the row's number and registers it again from the
 * row's current settings. After that, onConnection runs a trivial query to get a live JDBC
 * connection and hands it to a lambda. The lambda either just reaches the database, as a
 * connection test, or reads tables and columns from the JDBC metadata. getDBRoute and the metadata
 * reads hold the same class-wide lock.
 */
package kd.ai.chatbi.dbsource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Customer databases of the chatbi_dbconfig_base rows: registers their routes with the host's DB
 * layer and lists their tables and columns from the JDBC metadata.
 */
public class DBSourceService {
    private static final Log logger = LogFactory.getLog(DBSourceService.class);
    private static final String CHATBI_DBCONFIG_BASE = "chatbi_dbconfig_base";

    public boolean registerDbSource(DynamicObject cfg) {
        // Turns any failure of registering or connecting into false and logs it, so callers get no
        // exception.
        try {
            doRegisterDbSource(cfg);
            return true;
        } catch (Exception e) {
            logger.error("数据源注册失败", e);
            return false;
        }
    }

    /**
     * Registers the route again and opens a connection on it, so a wrong address, user or
     * password throws here.
     */
    public void doRegisterDbSource(DynamicObject cfg) {
        DBRoute route = getDBRoute(cfg);
        // getDBRoute registers the route again before the test, so the connection uses the
        // settings in cfg and not an older registration.
        onConnection(route, formatDataTyp(cfg.getString("dbtype")), conn -> conn.isValid(10));
    }

    /**
     * Returns a tip naming the stored config with the same type, address, port and database, or
     * null when there is none. The config itself is left out.
     */
    public String checkSameDataSource(DynamicObject cfg) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("dbtype", "=", cfg.getString("dbtype")));
        filters.add(new QFilter("ip", "=", cfg.getString("ip")));
        filters.add(new QFilter("port", "=", cfg.getInt("port")));
        filters.add(new QFilter("dbname", "=", cfg.getString("dbname")));
        // A saved row leaves itself out of the search. A new row has no primary key or an id of 0,
        // so it is compared with all stored rows.
        if (cfg.getPkValue() != null && cfg.getLong("id") != 0L) {
            filters.add(new QFilter("id", "!=", cfg.getLong("id")));
        }
        // Only the newest matching row's name is fetched. User name and password are not compared,
        // so a second config with other credentials still counts as the same.
        DynamicObjectCollection same = QueryServiceHelper.query(CHATBI_DBCONFIG_BASE, "name",
                filters.toArray(new QFilter[0]), "modifydatefield desc", 1);
        return same.isEmpty() ? null : "该数据源配置已存在，数据源名称为：" + same.get(0).getString("name");
    }

    public void destoryDataSource(List<String> routeKeys) {
        routeKeys.forEach(DBSourceRegisterHelper::destoryDataSource);
    }

    public List<String> getTables(String routeKey) {
        DynamicObject cfg = loadConfig(routeKey);
        // Same monitor as the static synchronized getDBRoute, which re-enters it here. Metadata
        // reads and route re-registrations therefore run one at a time across all threads.
        synchronized (DBSourceService.class) {
        return onConnection(getDBRoute(cfg), formatDataTyp(cfg.getString("dbtype")), conn -> {
            List<String> tables = new ArrayList<>();
            // Lists the tables and views of the connection's current catalog and schema; "%"
            // matches every name.
            try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%",
                    new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            return tables;
        });
        }
    }

    public List<FieldInfo> getFieldInfo(String routeKey, String table) {
        DynamicObject cfg = loadConfig(routeKey);
        synchronized (DBSourceService.class) {
        return onConnection(getDBRoute(cfg), formatDataTyp(cfg.getString("dbtype")), conn -> {
            List<FieldInfo> fields = new ArrayList<>();
            DatabaseMetaData meta = conn.getMetaData();
            // JDBC treats the table argument as a pattern, so "_" and "%" in a table name act as
            // wildcards.
            try (ResultSet rs = meta.getColumns(conn.getCatalog(), conn.getSchema(), table, "%")) {
                while (rs.next()) {
                    // Passes each column's name, its remarks and its java.sql.Types code.
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"),
                            rs.getInt("DATA_TYPE")));
                }
            }
            return fields;
        });
        }
    }

    /**
     * The route key is destroyed and then registered again on every call. The returned route is
     * built from the config row just loaded.
     */
    public static synchronized DBRoute getDBRoute(DynamicObject dataEntity) {
        // The row is read on every call, so edited connection settings take effect the next time a
        // route is asked for.
        DBConfig dbConfig = buildDbconfig(dataEntity);
        DBSourceRegisterHelper.destoryDataSource(dbConfig.getRouteKey());
        return DBSourceRegisterHelper.register(dbConfig);
    }

    /**
     * The same, for the chatbi_dbconfig_base row with the id (a data set's or data source's
     * dbconfigid).
     */
    public static DBRoute getDBRouteById(Object dbConfigId) {
        // The row comes from the cache, not from a fresh load.
        return getDBRoute(BusinessDataServiceHelper.loadSingleFromCache(dbConfigId, CHATBI_DBCONFIG_BASE));
    }

    private static DBConfig buildDbconfig(DynamicObject dataEntity) {
        return new DBConfig(
                dataEntity.getString("number"),
                formatDataTyp(dataEntity.getString("dbtype")),
                dataEntity.getString("ip"),
                dataEntity.getInt("port"),
                dataEntity.getString("dbname"),
                dataEntity.getString("username"),
                Encrypters.decode(dataEntity.getString("pwd")),
                null
        );
    }

    private static DBType formatDataTyp(String dbtype) {
        for (DBType type : DBType.values()) {
            // dbtype must be a numeric string matching a DBType value. Non-numeric text throws
            // NumberFormatException, and an unmatched number throws KDBizException.
            if (type.getValue() == Integer.parseInt(dbtype)) {
                return type;
            }
        }
        throw new KDBizException("Unsupported database types，type ： " + dbtype);
    }

    private static DynamicObject loadConfig(String routeKey) {
        // The properties loaded are exactly those buildDbconfig reads; a property added there must
        // be added here too.
        DynamicObject[] cfg = BusinessDataServiceHelper.load(CHATBI_DBCONFIG_BASE,
                "number,dbtype,ip,port,dbname,username,pwd", new QFilter[]{new QFilter("number", "=", routeKey)});
        if (cfg.length == 0) {
            throw new KDBizException("Unknown data source: " + routeKey);
        }
        // If several rows share the number, the first one loaded is used.
        return cfg[0];
    }

    private interface ConnectionWork<T> {
        /**
         * Unlike a java.util.function type, apply may throw checked exceptions such as
         * SQLException.
         */
        T apply(Connection conn) throws Exception;
    }

    /** Runs the work on a connection of the route, reached through a trivial query. */
    private static <T> T onConnection(DBRoute route, DBType dbType, ConnectionWork<T> work) {
        // Oracle needs a FROM clause, hence the dual table.
        String sql = dbType == DBType.Oracle ? "select 1 from dual" : "select 1";
        // The work runs inside the result-set handler, while the query still holds the connection,
        // so whatever it returns must not keep the connection.
        return DB.query(route, sql, rs -> work.apply(rs.getStatement().getConnection()));
    }
}
