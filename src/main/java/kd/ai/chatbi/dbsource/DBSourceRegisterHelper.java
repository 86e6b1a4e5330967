/*
 * Registers and removes customer data sources in the host's DB layer under their route keys. It
 * builds the JDBC URL from a DBConfig's type, host, port, database name and optional properties.
 */
package kd.ai.chatbi.dbsource;

import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Registers a customer database with the host's DB layer, so that DB calls on the returned route
 * run on that database.
 */
public class DBSourceRegisterHelper {

    public static DBRoute register(DBConfig cfg) {
        // The same route key names both the registered data source and the returned route.
        DB.registerDataSource(cfg.routeKey, jdbcUrl(cfg), cfg.user, cfg.password);
        return DBRoute.of(cfg.routeKey);
    }

    public static void destoryDataSource(String routeKey) {
        DB.removeDataSource(routeKey);
    }

    static String jdbcUrl(DBConfig cfg) {
        String prefix = switch (cfg.dbType) {
            case MySQL -> "jdbc:mysql://";
            case PostgreSQL -> "jdbc:postgresql://";
            // Oracle uses the thin-driver "//host:port/service" form.
            case Oracle -> "jdbc:oracle:thin:@//";
            // Only MySQL, PostgreSQL and Oracle are accepted; any other DBType throws.
            default -> throw new IllegalArgumentException("Unsupported database type: " + cfg.dbType);
        };
        String url = prefix + cfg.ip + ":" + cfg.port + "/" + cfg.dbName;
        if (cfg.properties == null || cfg.properties.isEmpty()) {
            return url;
        }
        return url + "?" + cfg.properties.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }
}
