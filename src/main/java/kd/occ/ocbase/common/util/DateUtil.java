/*
 * Computes start-of-day boundaries in the JVM's default calendar and time zone. Every method
 * except dayAdd goes through startOfDay first, so its result sits at 00:00:00.000. The methods
 * based on "now" read the time from TimeServiceHelper, not from the system clock.
 */
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Date helpers for the home cards and the make bill; day starts are at 00:00.
 */
public class DateUtil {

    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        // The day is set after the time is cleared, so the result keeps midnight: 17 March 14:30
        // becomes 1 March 00:00.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getFirstDayOfYear(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * The week starts on Monday.
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar calendar = startOfDay(date);
        // Sunday (1) goes back six days, Monday (2) none.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Wednesday (4) gives (4+5)%7 = 2, so the date steps back two days. Adding on DAY_OF_MONTH
        // rolls across months: a Sunday 2 March goes back six days to Monday 24 February in a
        // non-leap year.
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return calendar.getTime();
    }

    public static Date getTodayWee() {
        return startOfDay(TimeServiceHelper.now()).getTime();
    }

    public static Date getBeforeMonth(int months) {
        Calendar calendar = startOfDay(TimeServiceHelper.now());
        // Calendar.add clamps the day of the month: three months back from 31 May gives the last
        // day of February at 00:00.
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    public static Date dayAdd(Date date, int days) {
        // Unlike the other methods, this keeps the input's time of day. A negative days value
        // moves backwards.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Clears hour, minute, second and millisecond. It returns the Calendar, not a Date, so callers
     * can still move fields before they read the time.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
