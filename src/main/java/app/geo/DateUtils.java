package app.geo;

import android.content.Context;

import com.quanenor.tma.taxifixy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date now() {
        return new Date();
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * The same day with the given time of day.
     */
    public static Date withTime(Date date, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The start of a list's date range: a month ago.
     */
    public static Date getDefaultFromDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }

    public static Date getDefaultToDate() {
        return new Date();
    }

    /**
     * "today 14:30" for a date of today, "2024-05-02 14:30" otherwise.
     */
    public static String formatPickupDate(Context context, Date date) {
        if (date == null)
            return context.getString(R.string.as_soon_as_possible);
        if (format(date, "yyyy-MM-dd").equals(format(new Date(), "yyyy-MM-dd")))
            return context.getString(R.string.today) + " " + format(date, "HH:mm");
        return format(date, "yyyy-MM-dd HH:mm");
    }

    public static String formatDayTime(Context context, Date date) {
        return formatPickupDate(context, date);
    }

    public static long secondsUntil(Context context, Date date) {
        return (date.getTime() - System.currentTimeMillis()) / 1000;
    }

    /**
     * The hour of the date, with the day in front when it is not today and withDay is set.
     */
    public static String formatTime(Context context, Date date, boolean withDay) {
        return withDay ? formatPickupDate(context, date) : format(date, "HH:mm");
    }

    public static String formatTime(Date date) {
        return format(date, "HH:mm");
    }

    public static Date addTime(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * The minutes until the taxi arrives, or the unknown text when no arrival time came (0).
     */
    public static String formatArrivalTime(Context context, Date arrivalTime) {
        if (arrivalTime == null || arrivalTime.getTime() <= 0)
            return context.getString(R.string.unknown);
        long minutes = (arrivalTime.getTime() - System.currentTimeMillis() + 59999) / 60000;
        return context.getString(R.string.minutes_left, Math.max(minutes, 1));
    }

    public static String formatTimeLeft(Context context, Date arrivalTime) {
        return formatArrivalTime(context, arrivalTime);
    }
}
