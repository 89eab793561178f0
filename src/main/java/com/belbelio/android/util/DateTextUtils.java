/*
 * Turns timestamps and balance figures into display strings. formatRelativeTime passes to
 * formatTimestamp, which chooses date or time fields by comparing calendar year and day of year
 * with now. formatMessageTime instead picks a format from how far back the timestamp lies, using
 * the two private window checks. The count formatters divide a balance by a unit price and append
 * a localized unit word.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.wantok.vtl.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods for processing date and time
 */
public class DateTextUtils extends DateUtils {

    /**
     * Parses value with oldFormat and renders the result with expectedFormat, both patterns using
     * the default locale.
     */
    public static String convertDateFormat (String value, String oldFormat, String expectedFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat);
        try {
            Date date = sdf.parse(value);
            return new SimpleDateFormat(expectedFormat).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when parsing fails, so callers get an empty string rather than an
        // exception.
        return "";
    }

    public static String formatRelativeTime (Context context, long time) {
        return formatTimestamp(context, time, false);
    }

    public static String formatTimestamp(Context context, long time, boolean dateTime) {

        int flags = 0;

        Time then = new Time();
        then.set(time);

        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        flags |= DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                DateUtils.FORMAT_CAP_AMPM |
                DateUtils.FORMAT_ABBREV_ALL;

        int dateFlags;
        // Different year shows date with year; same year but another day shows date only; same day
        // shows time only. The day-of-year test is reached only when the years already match.
        if (then.year != now.year) {
            dateFlags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            dateFlags = DateUtils.FORMAT_SHOW_DATE;
        } else {
            dateFlags = DateUtils.FORMAT_SHOW_TIME;
        }

        flags |= dateFlags;

        // These flags are added on top of the choice above, so date and time both appear whatever
        // branch was taken.
        if (dateTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        }

        String result = DateUtils.formatDateTime(context, time, flags);
        return result;
    }

    public static String formatMessageTime(final Context context, final long timestamp) {

        // isToday tests the calendar day, while the later branches measure elapsed milliseconds
        // back from now.
        if (DateUtils.isToday(timestamp)) {
            final int flags = DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_TIME;
            return DateUtils.formatDateTime(context, timestamp, flags);
        } else if (isWithinSevenDays(timestamp)) {
            final int flags = DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_TIME | FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME;
            return DateUtils.formatDateTime(context, timestamp, flags);
        } else if (isWithinYear(timestamp)) {
            final int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME;
            return DateUtils.formatDateTime(context, timestamp, flags);
        } else {
            final int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
            return DateUtils.formatDateTime(context, timestamp, flags);
        }
    }


    public static String formatSmsCount(final double balanceAmount, final double priceAmount) {

        // The int cast truncates, e.g. 10.0 / 3.0 gives 3.33 and shows "3"; a zero price yields
        // Infinity, which the cast turns into Integer.MAX_VALUE.
        final double value = balanceAmount / priceAmount;

        return (int) value + " " + VykeUtils.getString(R.string.COMMON_Sms);
    }

    public static String formatMinutesCount(final double balanceAmount, final double priceAmount) {

        final double timeValue = balanceAmount / priceAmount;

        LocalLog.verbose("MMMMM", "amount " + balanceAmount + " perMin " + priceAmount + " timeValue " + timeValue);
        return (int) timeValue + " " + VykeUtils.getString(R.string.COMMON_min);
    }

    private static boolean isWithinSevenDays(final long timestamp) {
        // Six days is 518,400,000 ms; a future timestamp gives a negative difference and also
        // passes.
        return System.currentTimeMillis() - timestamp <= 6 * 24 * 60 * 60 * 1000L;
    }

    private static boolean isWithinYear(final long timestamp) {
        // 364 days is 31,449,600,000 ms; the int product 31,449,600 fits before the long multiply.
        return System.currentTimeMillis() - timestamp <= 364 * 24 * 60 * 60 * 1000L;
    }
}
