package com.obrinex.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates are kept in the database and sent to the server as ISO 8601 strings, for example
 * "2020-01-31T10:15:30.000Z".
 */
public final class DateTimeUtils {

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    // Date, optional time with optional seconds and fraction, optional "Z" or offset such as +02:00.
    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$", Pattern.CASE_INSENSITIVE);

    private DateTimeUtils() {
    }

    /**
     * With useTimeZone the date is written in UTC with a "Z" suffix. Without it the wall-clock
     * value in the default time zone (GMT once the bootstrap ran) is written with no zone designator,
     * as used for DATE and TIME values. Null gives null.
     */
    public static String toISOString(Date date, boolean useTimeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        if (useTimeZone) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date) + "Z";
        }
        return format.format(date);
    }

    /**
     * Parses an ISO 8601 date or date-time; a space is accepted instead of "T". A value without a
     * zone designator is read in the default time zone. Null gives null; a value of any other shape
     * is logged and gives null.
     */
    public static Date fromISOString(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = ISO_DATE.matcher(value.trim());
        if (!matcher.matches()) {
            Logger.getInstance().warn("Invalid ISO date \"" + value + "\"");
            return null;
        }
        String zone = matcher.group(8);
        TimeZone timeZone = TimeZone.getDefault();
        if (zone != null) {
            timeZone = TimeZone.getTimeZone("Z".equalsIgnoreCase(zone) ? "UTC" : "GMT" + zone);
        }
        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), getInt(matcher.group(4)), getInt(matcher.group(5)),
                getInt(matcher.group(6)));
        String fraction = matcher.group(7);
        if (fraction != null) {
            // Only milliseconds are kept: ".5" is 500 ms and ".1234567" is 123 ms.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            Logger.getInstance().warn("Invalid ISO date \"" + value + "\"");
            return null;
        }
    }

    private static int getInt(String value) {
        return value != null ? Integer.parseInt(value) : 0;
    }
}
