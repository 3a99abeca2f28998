package com.callalin.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text helpers. Shifting and reformatting treat the text as a wall-clock time, so no time
 * zone change moves it.
 */
public class NXDateUtil {

    public static String getTodayDateString(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * The date moved by the given hours, in the same format; e.g. 20:00 plus 9 is 05:00 the next day.
     */
    public static String changeHour(String date, String format, int hours) {
        SimpleDateFormat dateFormat = wallClock(format);
        Calendar calendar = Calendar.getInstance(dateFormat.getTimeZone());
        calendar.setTime(parse(dateFormat, date));
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return dateFormat.format(calendar.getTime());
    }

    public static String formattedDate(String date, String fromFormat, String toFormat) {
        return wallClock(toFormat).format(parse(wallClock(fromFormat), date));
    }

    private static SimpleDateFormat wallClock(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    private static Date parse(SimpleDateFormat dateFormat, String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in " + dateFormat.toPattern() + ": " + date, e);
        }
    }
}
