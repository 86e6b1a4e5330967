// Stand-in engine of the host platform (kd.bos): the one embedded H2 database; not the real host.
package chatbi.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * One in-memory H2 database (MSSQLServer mode) holding every table. Tables are created from all
 * entity files on the class path on first use and by reset(). Row files:
 * {"entityId": [{"id": 101, "name": "x", "creator": 1, "entryentity": [{"f": "v"}]}]}.
 */
public final class Db {
    public static final String URL = "jdbc:h2:mem:chatbi;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;"
            + "NON_KEYWORDS=KEY,VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER,ROW,ROWS,RANGE,GROUPS";
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static volatile boolean ready;

    private Db() {
    }

    /** A new connection to the database (close it after use); tables exist. */
    public static Connection connection() {
        if (!ready) {
            synchronized (Db.class) {
                if (!ready) {
                    createTables();
                    ready = true;
                }
            }
        }
        return raw();
    }

    private static Connection raw() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops everything, recreates the tables from the entity files and restarts the id counter. */
    public static synchronized void reset() {
        try (Connection c = raw(); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        IDS.set(FIRST_ID);
        createTables();
        ready = true;
    }

    /** The next id of the one id counter (ORM, DB and ID share it). */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Loads rows given as JSON through the ORM (insert or update by id). */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        Map<String, Object> all;
        try {
            all = new ObjectMapper().readValue(json, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad row JSON: " + e.getMessage(), e);
        }
        for (Map.Entry<String, Object> e : all.entrySet()) {
            MainEntityType t = Meta.type(e.getKey());
            if (t == null) {
                throw new IllegalArgumentException("no entity file for " + e.getKey());
            }
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : (List<Object>) e.getValue()) {
                DynamicObject o = new DynamicObject(t);
                fill(o, (Map<String, Object>) row);
                objs.add(o);
            }
            Orm.save(objs.toArray(new DynamicObject[0]));
        }
    }

    public static void loadFile(Path file) {
        try {
            load(Files.readString(file));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(e.getKey());
            if (p instanceof EntryProp && e.getValue() instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object r : (List<Object>) e.getValue()) {
                    fill(rows.addNew(), (Map<String, Object>) r);
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
    }

    // ---- tables

    private static void createTables() {
        try (Connection c = raw(); Statement st = c.createStatement()) {
            for (String id : Meta.entityIds()) {
                MainEntityType t = Meta.type(id);
                if (t != null) {
                    createTable(st, t, "fid " + keyType(t) + " PRIMARY KEY");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot create tables: " + e.getMessage(), e);
        }
    }

    private static void createTable(Statement st, DynamicObjectType t, String keys) throws SQLException {
        String table = q(t.getAlias());
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + keys + ")");
        List<String> localeCols = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                DynamicObjectType it = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                createTable(st, it, Meta.idColumn(t) + " " + keyType(t) + ", " + Meta.idColumn(it) + " BIGINT PRIMARY KEY, fseq INT DEFAULT 0");
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                String kind = p.getKind();
                if ("basedata".equals(kind) && "VARCHAR".equals(keyType(Meta.type(((DynamicComplexProperty) p).getBaseEntityId())))) {
                    kind = "text";
                }
                String col = q(p.getColumn()) + " " + sqlType(kind);
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col);
                if ("localetext".equals(p.getKind())) {
                    localeCols.add(col);
                }
            }
        }
        if (!localeCols.isEmpty()) {
            String lt = q(t.getAlias() + "_l");
            st.execute("CREATE TABLE IF NOT EXISTS " + lt + " (fpkid BIGINT PRIMARY KEY, fid " + keyType(t) + ", flocaleid VARCHAR(20))");
            for (String col : localeCols) {
                st.execute("ALTER TABLE " + lt + " ADD COLUMN IF NOT EXISTS " + col);
            }
        }
    }

    private static String keyType(DynamicObjectType t) {
        IDataEntityProperty id = t == null ? null : t.getProperty("id");
        return id != null && "text".equals(((DynamicProperty) id).getKind()) ? "VARCHAR" : "BIGINT";
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "int": return "INT DEFAULT 0";
            case "long": case "basedata": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(38,10) DEFAULT 0";
            case "boolean": return "CHAR(1) DEFAULT '0'";
            case "date": case "datetime": return "TIMESTAMP";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    /** A quoted identifier (lower case, as unquoted names are stored). */
    public static String q(String name) {
        return "\"" + name.toLowerCase() + "\"";
    }

    // ---- SQL

    private static final Pattern KSQL_EXISTS = Pattern.compile(
            "^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*(DROP|CREATE)\\s+TABLE\\s+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTINCT_TOP = Pattern.compile("\\bdistinct\\s+(top\\s+\\d+)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BACKTICK = Pattern.compile("`(\\w+)`");

    /**
     * The host-dialect constructs of the given SQL in H2's form: KSQL_USERTABLES checks, DISTINCT
     * TOP, `name` quoting (TOP, ISNULL and GETDATE() run as they are).
     */
    public static String translate(String sql) {
        Matcher m = KSQL_EXISTS.matcher(sql);
        if (m.find()) {
            String head = m.group(2).equalsIgnoreCase("DROP") ? "DROP TABLE IF EXISTS " : "CREATE TABLE IF NOT EXISTS ";
            sql = head + sql.substring(m.end());
        }
        sql = BACKTICK.matcher(sql).replaceAll("$1");
        return DISTINCT_TOP.matcher(sql).replaceAll("$1 DISTINCT");
    }

    /** A parameter as the database takes it: booleans as '1'/'0', base data as its id, texts as text. */
    public static Object param(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject || v instanceof ILocaleString) {
            return Conv.plain(v);
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, param(params[i]));
        }
    }

    /** Runs a statement on this database; returns the update count. */
    public static int exec(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(translate(sql))) {
            bind(ps, params);
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows of a query as maps from lower-case column label to value. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(translate(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        r.put(md.getColumnLabel(i).toLowerCase(), Conv.plain(rs.getObject(i)));
                    }
                    out.add(r);
                }
                return out;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
