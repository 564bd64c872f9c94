package com.mivorio.dev295341.app393166;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format that the YouTube provider stores, "yyyy-MM-dd HH:mm:ss" in UTC, which sorts
 * as text in date order.
 */
public final class DateUtil {

    private DateUtil() { }

    private static SimpleDateFormat format() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    /**
     * Null for null or text that is not in the format.
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
