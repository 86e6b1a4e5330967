// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public DateUtils() {
    }
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
