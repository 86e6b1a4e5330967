/*
 * Immutable settings of one customer database. DBSourceRegisterHelper reads them to build a JDBC
 * URL and register a data source under the route key.
 */
package kd.ai.chatbi.dbsource;

import java.util.Map;

import kd.bos.db.DBType;

/**
 * Connection settings of one customer database, registered with the host's DB layer under its
 * route key (the config number).
 */
public class DBConfig {
    /**
     * The fields are package-private and read directly by DBSourceRegisterHelper in the same
     * package.
     */
    final String routeKey;
    final DBType dbType;
    final String ip;
    final int port;
    final String dbName;
    final String user;
    /**
     * The password is held as plain text; DBSourceService decodes the stored value before building
     * this object.
     */
    final String password;
    /** Extra JDBC properties appended to the URL; may be null. */
    final Map<String, String> properties;

    public DBConfig(String routeKey, DBType dbType, String ip, int port, String dbName, String user,
                    String password, Map<String, String> properties) {
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.dbName = dbName;
        this.user = user;
        this.password = password;
        this.properties = properties;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
