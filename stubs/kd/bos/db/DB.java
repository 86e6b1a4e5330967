// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

import chatbi.host.Db;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs SQL on a route: a route registered with registerDataSource (a customer database, over
 * JDBC) or else the one H2 database of the stand-in, where the host-dialect constructs are
 * translated (KSQL_USERTABLES checks, DISTINCT TOP); on a customer database TOP n becomes its row limit.
 */
public class DB {
    private static final Map<String, String[]> DATA_SOURCES = new ConcurrentHashMap<>();

    public DB() {
    }

    /** Stand-in extension: a customer database reached over JDBC by route key. */
    public static void registerDataSource(String routeKey, String jdbcUrl, String user, String password) {
        DATA_SOURCES.put(routeKey, new String[]{jdbcUrl, user, password});
    }
    public static void removeDataSource(String routeKey) {
        DATA_SOURCES.remove(routeKey);
    }
    public static boolean isRegistered(String routeKey) {
        return routeKey != null && DATA_SOURCES.containsKey(routeKey);
    }

    /** A new connection for the route (close it after use). */
    public static Connection getConnection(DBRoute route) throws SQLException {
        String[] ds = route == null ? null : DATA_SOURCES.get(route.getRouteKey());
        return ds == null ? Db.connection() : DriverManager.getConnection(ds[0], ds[1], ds[2]);
    }

    private static boolean external(DBRoute route) {
        return route != null && isRegistered(route.getRouteKey());
    }

    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile("(?is)\\s*select\\s+top\\s+(\\d+)\\s+(.*)");

    /** The host's SQL in the route's dialect: TOP n of a customer database's query becomes its row limit. */
    private static String sql(DBRoute route, String sql) {
        if (!external(route)) {
            return Db.translate(sql);
        }
        java.util.regex.Matcher m = TOP.matcher(sql);
        if (!m.matches() || DATA_SOURCES.get(route.getRouteKey())[0].startsWith("jdbc:sqlserver")) {
            return sql;
        }
        boolean oracle = DATA_SOURCES.get(route.getRouteKey())[0].startsWith("jdbc:oracle");
        return "select " + m.group(2) + (oracle ? " fetch first " + m.group(1) + " rows only" : " limit " + m.group(1));
    }

    /** Binds parameters; the stand-in's database stores booleans as '1'/'0', a customer database takes them as they are. */
    private static void bind(DBRoute route, PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, external(route) && v instanceof Boolean ? v : Db.param(v));
        }
    }

    /** What a statement does once prepared (and bound). */
    private interface Work<T> {
        T on(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(DBRoute route, String sql, Object[] params, Work<T> work) {
        try (Connection c = getConnection(route); PreparedStatement ps = c.prepareStatement(sql(route, sql))) {
            bind(route, ps, params);
            return work.on(ps);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(route, sql, params, PreparedStatement::execute);
        return true;
    }
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, sql, params, PreparedStatement::executeUpdate);
    }
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, sql, null, ps -> {
            for (Object[] params : paramsList) {
                bind(route, ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }
    public static Long genGlobalLongId() {
        return Db.nextId();
    }
}
