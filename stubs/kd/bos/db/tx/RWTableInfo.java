// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db.tx;

import java.util.LinkedHashSet;
import java.util.Set;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.util.TablesNamesFinder;

/** The tables a SQL statement reads or writes (parsed with JSqlParser). */
public class RWTableInfo {
    private final Set<String> allTables;

    public RWTableInfo() {
        this(new LinkedHashSet<>());
    }
    private RWTableInfo(Set<String> allTables) {
        this.allTables = allTables;
    }
    public Set<String> getAllTables() { return allTables; }

    public static RWTableInfo parseRWTableInfo(String sql) {
        try {
            return new RWTableInfo(new LinkedHashSet<>(TablesNamesFinder.findTables(sql)));
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("cannot parse SQL: " + e.getMessage(), e);
        }
    }
}
