/*
 * Compares two epoch-millisecond times by calendar day in the device's default time zone.
 */
package kr.co.mk.mbntv.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtils {

    // 일시 각각이 같은 날인지 검사
    public static boolean checkSameDate(long time1, long time2) {

        // A time of 0 counts as unset and never matches.
        if (time1 == 0 || time2 == 0)
            return false;

        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTimeInMillis(time1);
        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTimeInMillis(time2);

        // Year plus day-of-year identifies the day, so 23:59 and 00:01 of the next day give false.
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
    }

}
