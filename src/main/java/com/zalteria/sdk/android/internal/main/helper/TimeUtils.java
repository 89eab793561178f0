package com.zalteria.sdk.android.internal.main.helper;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *
 * This TimeUtils class provides the ability to create readable time formats.
 *
 */
public class TimeUtils extends DateUtils {


    /**
     * formatCurrentTime, This method will be get the current time and formatted as in the given
     * format.
     *
     * @param format -- The format which, need the current time in.
     * @return -- return the formatted current time
     */
    public static String formatCurrentTime(String format) {
        return formatDate(System.currentTimeMillis(), format);
    }

    /**
     * formatDate, This method is responsible for formatting the given time with the given pattern.
     *
     * @param milliSeconds -- The given milliseconds which will be formatted according to given
     *     format string.
     * @param format -- The format which is using for the given milliseconds formatting.
     * @return -- The formatted string from the given milliseconds.
     */
    public static String formatDate(long milliSeconds, String format) {

        if (format == null) {
            // A null format falls back to 12-hour time with milliseconds, such as "03:07:09.045".
            format = "hh:mm:ss.SSS";
        }

        // Built fresh on each call because SimpleDateFormat is not thread-safe. It uses the
        // default locale and time zone.
        final SimpleDateFormat formatter = new SimpleDateFormat(format);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        String date = formatter.format(calendar.getTime());

        return date;
    }


    /**
     * formatTimeStampString, Formats the given time without the full format.
     *
     * @param when -- The given time in milliseconds.
     * @return -- Represents the formatted date in string format.
     */
    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }


    public static String getRelativeTimeSpanString(final Context context, final long millis) {
        // Checks run from the narrowest range to the widest, so a time from today shows h:mm:ss
        // AM/PM rather than a weekday. The week and year ranges count back from now, not by
        // calendar days.
        if (isToday(millis)) {
            return formatDate(millis, "h:mm:ss a");
        }
        if (isWithinWeek(millis)) {
            return formatDateTime(context, millis,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
        if (isWithinYear(millis)) {
            return formatDateTime(context, millis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
        }
        return formatDateTime(context, millis,
                DateUtils.FORMAT_NUMERIC_DATE);
    }

    private static boolean isWithinWeek(final long millis) {
        // Six days is 24 * 3600 * 1000 * 6 = 518,400,000 ms. A future time gives a negative
        // difference and also passes.
        return System.currentTimeMillis() - millis <= 24L * 3600 * 1000 * 6;
    }

    private static boolean isWithinYear(final long millis) {
        // 364 days is 31,449,600,000 ms, which is beyond the int range. The L suffix keeps the
        // product in long.
        return System.currentTimeMillis() - millis <= 24L * 3600 * 1000 * 364;
    }

    /**
     * formatTimeStampString, This is used for formatting the date as follows if the
     * given date is:
     * <ul>
     * <li>From another year, the date and year
     * <li>From another day of this year, the date
     * <li>From today, the time
     * </ul>
     *
     * @param when -- The given time in milliseconds.
     * @param fullFormat -- If this flag is set then both date and time are shown.
     * @return -- Represents the formatted date in string format.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        // Year and day-of-year are compared in the device's local time zone.
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // If fullFormat is set then show both date and time.
        if (fullFormat) {
            // This adds date and time to the earlier choice, so a time from another year still
            // shows its year.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }

        // Finally, format the date/time in the appropriate way for display.
        return DateUtils.formatDateTime(context, when, formatFlags);
    }
}
