// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public KDDateUtils() {
    }
    public static Date now() { return new Date(); }
}
