// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.id;

import chatbi.host.Db;

/** Ids from the stand-in's one counter. */
public class ID {
    public ID() {
    }
    public static long genLongId() { return Db.nextId(); }
    public static String genStringId() { return String.valueOf(Db.nextId()); }
}
