// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity;

/** A positional SQL parameter. */
public class SqlParameter {
    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() {
    }
    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }
    public String getName() { return name; }
    public int getDbType() { return dbType; }
    public Object getValue() { return value; }
}
