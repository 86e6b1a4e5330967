// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm;

import chatbi.host.Db;

public class ORM {
    public ORM() {
    }
    public static ORM create() { return new ORM(); }
    public long genLongId(String entityId) { return Db.nextId(); }
}
