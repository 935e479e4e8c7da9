/*
 * Formats an epoch-second timestamp, or a Date, as an HH:mm clock time. The two formatters are
 * created lazily on the first call and then shared through static fields.
 */
package com.zennotia.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@Deprecated
public class TimeFormatUtil {

    public static SimpleDateFormat dateFormat;
    public static SimpleDateFormat timeFormat;
    public static String[] weekdayNames = new String[] {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};

    public static String formatTime(Long timestamp) {
        if (dateFormat == null) dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        if (timeFormat == null) timeFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();

        // The timestamp is in seconds, so it is scaled to milliseconds. Example: 3600 gives
        // "01:00" when the formatter's zone is UTC.
        calendar.setTimeInMillis(timestamp * 1000);
        // Setting the calendar's zone does not change the instant; the output uses timeFormat's
        // own zone.
        calendar.setTimeZone(TimeZone.getDefault());
        return timeFormat.format(calendar.getTime());
    }

    public static String formatTime(Date date) {
        // Truncates the Date to whole seconds before delegating.
        return formatTime(new Long(date.getTime()/1000));
    }
}
