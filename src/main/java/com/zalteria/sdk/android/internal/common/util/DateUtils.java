package com.zalteria.sdk.android.internal.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Zoned ISO 8601 forms first, so a pattern without a zone never silently drops one. Text
     * without a zone is read as UTC.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
    };

    /**
     * Converts a server date such as "2020-05-01T10:15:30+0200" to epoch milliseconds. Plain
     * digits are taken as milliseconds already. Null or unreadable text gives 0.
     */
    public static long convertDateIntoLongValue(String date) {
        if (date == null || date.trim().isEmpty()) {
            return 0;
        }
        String text = date.trim();
        if (text.matches("\\d{1,18}")) {
            return Long.parseLong(text);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return 0;
    }
}
