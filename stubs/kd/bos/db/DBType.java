// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

/** Database kinds with the numbers stored in data source rows (dbtype "6" MySQL, "5" PostgreSQL, "2" Oracle). */
public enum DBType {
    MySQL(6), PostgreSQL(5), Oracle(2);

    private final int value;

    DBType(int value) {
        this.value = value;
    }
    public int getValue() { return value; }
}
