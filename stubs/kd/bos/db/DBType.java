// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.db;

public enum DBType {
    MySQL, PostgreSQL, Oracle;
    public int getValue() { return 0; }
}
