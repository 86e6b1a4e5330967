// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db.tx;

import java.util.Set;

public class RWTableInfo {
    public RWTableInfo() {
    }
    public Set<String> getAllTables() { return null; }
    public static RWTableInfo parseRWTableInfo(String a0) { return null; }
}
