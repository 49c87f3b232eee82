/*
 * Turns millisecond timestamps into day boundaries in the device's default time zone using
 * Calendar. The start methods clear the time fields and set HOUR_OF_DAY to 0. The end methods set
 * 23:59:59.999. getStartOfDayInc moves by whole days before taking the start.
 */
package com.seltelor.iptw;

import java.util.Calendar;

public class UtilsTime {

    public static long getStartOfDay(long time) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        // Clearing HOUR alone does not give midnight. Setting HOUR_OF_DAY to 0 below is what fixes
        // the hour.
        start.clear(Calendar.HOUR);
        start.clear(Calendar.MINUTE);
        start.clear(Calendar.SECOND);
        start.clear(Calendar.MILLISECOND);
        start.set(Calendar.HOUR_OF_DAY, 0);
        return start.getTimeInMillis();
    }

    public static long getStartOfCurrentDay() {
        Calendar start = Calendar.getInstance();
        start.clear(Calendar.HOUR);
        start.clear(Calendar.MINUTE);
        start.clear(Calendar.SECOND);
        start.clear(Calendar.MILLISECOND);
        start.set(Calendar.HOUR_OF_DAY, 0);
        return start.getTimeInMillis();
    }

    public static long getEndOfDay(long time) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        return end.getTimeInMillis();
    }

    public static long getEndOfCurrentDay() {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        return end.getTimeInMillis();
    }

    public static long getStartOfDayInc(long time, int DayDec) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        // DayDec may be negative, and add rolls across month ends. For example, January 31 plus 1
        // becomes February 1 before the start of that day is taken.
        start.add(Calendar.DAY_OF_MONTH, DayDec);
        long time_new = start.getTimeInMillis();
        return getStartOfDay(time_new);
    }

}
