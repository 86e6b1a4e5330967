// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

import java.util.List;

public class DB {
    public DB() {
    }
    public static boolean execute(DBRoute a0, String a1) { return false; }
    public static void execute(DBRoute a0, String a1, Object[] a2) { }
    public static void executeBatch(DBRoute a0, String a1, List<Object[]> a2) { }
    public static Object genGlobalLongId() { return null; }
    public static <T> T query(DBRoute a0, String a1, ResultSetHandler<T> a2) { return null; }
    public static <T> T query(DBRoute a0, String a1, Object[] a2, ResultSetHandler<T> a3) { return null; }
    public static void update(DBRoute a0, String a1, Object[] a2) { }
}
