package com.mivorio.dev130378.app172387;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's one date string format, "yyyy-MM-dd HH:mm:ss" in UTC, used for pubdate, last_update
 * and the refresh dates. Strings in it sort as text in time order.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String getCurrentDateString() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        return createFormat().format(date);
    }

    /**
     * Returns null when the string is not in the app's format.
     */
    public static Date parseDate(String dateString) {
        try {
            return createFormat().parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * How long before now the date was, as text such as "5 minutes ago".
     */
    public static String formatTimeDifference(Date then, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
