// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mutex;

import java.util.Map;

public class DataMutex {
    public DataMutex() {
    }
    public static DataMutex create() { return null; }
    public Map<String,String> getLockInfo(String a0, String a1, String a2) { return null; }
}
