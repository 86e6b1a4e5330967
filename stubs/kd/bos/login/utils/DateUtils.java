// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public DateUtils() {
    }
    public static Date addDays(Date a0, int a1) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(a0);
        calendar.add(Calendar.DAY_OF_MONTH, a1);
        return calendar.getTime();
    }
}
