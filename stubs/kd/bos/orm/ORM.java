// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm;

public class ORM {
    public ORM() {
    }
    public static ORM create() { return null; }
    public long genLongId(String a0) { return 0L; }
}
