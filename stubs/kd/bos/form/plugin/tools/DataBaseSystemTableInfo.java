// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin.tools;

import java.util.Locale;
import java.util.Set;

/** Tells the database's own catalogue tables from the application's tables. */
public class DataBaseSystemTableInfo {
    private static final Set<String> SYSTEM_SCHEMAS = Set.of("information_schema", "pg_catalog", "mysql",
            "performance_schema", "sys", "system");
    private static final String[] SYSTEM_PREFIXES = {"pg_", "dba_", "v$", "gv$"};

    public DataBaseSystemTableInfo() {
    }
    /** isSystemTable(table, possibly schema-qualified, database type). */
    public static boolean isSystemTable(String tableName, String dbType) {
        String table = tableName.toLowerCase(Locale.ENGLISH).replace("\"", "").replace("`", "");
        int dot = table.lastIndexOf('.');
        if (dot > 0 && SYSTEM_SCHEMAS.contains(table.substring(0, dot).substring(table.lastIndexOf('.', dot - 1) + 1))) {
            return true;
        }
        String name = table.substring(dot + 1);
        for (String prefix : SYSTEM_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return SYSTEM_SCHEMAS.contains(name);
    }
}
