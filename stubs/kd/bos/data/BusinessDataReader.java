// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.data;

import kd.bos.entity.MainEntityType;

public class BusinessDataReader {
    public BusinessDataReader() {
    }
    public static Object loadSingle(long a0, MainEntityType a1) { return null; }
}
