// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {
    public DateUtils() {
    }
    public static Date addDays(Date a0, int a1) { return null; }
}
