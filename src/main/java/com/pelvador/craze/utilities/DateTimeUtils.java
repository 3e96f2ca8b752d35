/*
 * Date helpers that shift the current moment by days or hours, find the coming weekend window, and
 * truncate a date to midnight, all through Calendar.getInstance in the device's default time zone.
 */
package com.pelvador.craze.utilities;

import com.pelvador.craze.httpclients.JsonHelper;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    public static Date now() {
        return new Date();
    }

    /**
     * Adds nDaysDelta calendar days to now (negative values go back, month and year roll over) and
     * formats the result with JsonHelper's shared server output format.
     */
    public static String getNDaysFromNowTimeString(int nDaysDelta) {
        Calendar nDaysLaterCal = Calendar.getInstance();
        nDaysLaterCal.add(Calendar.DATE, nDaysDelta);
        String nDaysLaterTimeString = JsonHelper.outputServerFormat.format(nDaysLaterCal.getTime());
        return nDaysLaterTimeString;
    }

    /**
     * Moves nDaysDelta days from now and sets the hour to 5; minutes, seconds and milliseconds
     * keep their values from the current time.
     */
    public static Date getNDaysFromNowRoundedTimeDate(int nDaysDelta) {
        Calendar nDaysLaterCal = Calendar.getInstance();
        nDaysLaterCal.add(Calendar.DATE, nDaysDelta);
        nDaysLaterCal.set(Calendar.HOUR_OF_DAY, 5);
        return nDaysLaterCal.getTime();
    }

    public static Date getNDaysFromNowTimeDate(int nDaysDelta) {
        Calendar nDaysLaterCal = Calendar.getInstance();
        nDaysLaterCal.add(Calendar.DATE, nDaysDelta);
        return nDaysLaterCal.getTime();
    }

    public static Date getNHoursFromNowTimeDate(int nHoursDelta) {
        Calendar nDaysLaterCal = Calendar.getInstance();
        nDaysLaterCal.add(Calendar.HOUR_OF_DAY, nHoursDelta);
        return nDaysLaterCal.getTime();
    }

    /**
     * The end is 60 hours after the start: Friday 20:00 plus 60 hours is Monday 08:00.
     */
    public static Calendar getNextWeekendEnd() {
        Calendar cal = DateTimeUtils.getNextWeekendStart();
        cal.add(Calendar.HOUR_OF_DAY, 60);
        return cal;
    }

    // Next Friday (a week ahead if today is Friday or Saturday) at 20:00
    public static Calendar getNextWeekendStart() {
        Calendar cal = Calendar.getInstance();
        int friday = Calendar.FRIDAY;
        int today = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7 with Friday 6; on Wednesday (4) diff is 2,
        // and on Saturday (7) diff is -1, which becomes 6.
        int diff = friday - today;
        if (diff <= 0)
            diff += 7;

        cal.add(Calendar.DAY_OF_MONTH, diff);
        cal.set(Calendar.HOUR_OF_DAY, 20);
        cal.set(Calendar.MINUTE, 0);

        return cal;
    }

    /**
     * Returns a Calendar set to 00:00:00.000 on the given date's day in the default time zone.
     */
    public static Calendar getStartOfDay(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    } 
}
