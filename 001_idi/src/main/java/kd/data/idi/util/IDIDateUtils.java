package kd.data.idi.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for month ranges, in the default time zone.
 */
public class IDIDateUtils {

    private IDIDateUtils() {
        // do nothing
    }

    /**
     * The first day of the date's month at 00:00:00.000.
     */
    public static Date getTheMonthStartTime(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so the month boundaries move
        // with the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last day of the date's month at 23:59:59.999, so a range up to it covers the whole day.
     */
    public static Date getTheMonthEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives the month's real length, so February ends on the 28th, or the
        // 29th in a leap year, and April on the 30th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
