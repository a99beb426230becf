package app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import app.R;

import bratania.android.underdogs.NonNull;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Date & time related helpers.
 *
 */
public final class DateTime
{

    /**
     * Formats date-time which relative to current time.
     *
     * @param time       UTC time to format.
     * @param now        "now" in the same unit.
     * @param fullFormat use full format or abbreviated format?
     * @return the formatted string.
     */
    @NonNull
    public static CharSequence formatSameDayTime(long time, long now, boolean fullFormat)
    {
        // Full format uses FULL for both date and time; otherwise dates are MEDIUM and times
        // SHORT.
        return DateUtils.formatSameDayTime(time, now, fullFormat ? DateFormat.FULL : DateFormat.MEDIUM, fullFormat
                ? DateFormat.FULL : DateFormat.SHORT);
    }

    /**
     * Overload of {@link #formatSameDayTime(long, long, boolean)}, with param {@code fullFormat} set to
     * {@code false}.
     */
    @NonNull
    public static CharSequence formatSameDayTime(long time, long now)
    {
        return formatSameDayTime(time, now, false);
    }

    /**
     * Overload of {@link #formatSameDayTime(long, long, boolean)}, with param {@code fullFormat} set to
     * {@code false} and {@code now} set to current time.
     */
    @NonNull
    public static CharSequence formatSameDayTime(long time)
    {
        return formatSameDayTime(time, System.currentTimeMillis());
    }

    /**
     * Overload of {@link #formatSameDayTime(long, long, boolean)}, with param {@code fullFormat} set to
     * {@code true}.
     */
    @NonNull
    public static CharSequence formatSameDayTimeFull(long time, long now)
    {
        return formatSameDayTime(time, now, true);
    }

    /**
     * Overload of {@link #formatSameDayTime(long, long, boolean)}, with param {@code fullFormat} set to
     * {@code true} and {@code now} set to current time.
     */
    @NonNull
    public static CharSequence formatSameDayTimeFull(long time)
    {
        return formatSameDayTimeFull(time, System.currentTimeMillis());
    }

    /**
     * Gets the begin of today.
     *
     * @return {@link Calendar} representing the begin of today, in current time zone.
     */
    @NonNull
    public static Calendar beginOfToday()
    {
        Calendar result = Calendar.getInstance();
        // Hour of day, minute, second and millisecond are cleared, leaving midnight in the current
        // time zone.
        for (int i : new int[]{Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY})
            result.set(i, 0);
        return result;
    }

    /**
     * Gets today at a specific time.
     *
     * @param milliseconds milliseconds of today's duration.
     * @return calendar representing the given value.
     * @throws IllegalArgumentException if {@code milliseconds} is negative, or equals or greater
     *                                  than 86400000.
     */
    @NonNull
    public static Calendar todayAt(long milliseconds)
    {
        // One day is 86,400,000 ms, so the accepted range is 0 through 86,399,999, which also fits
        // in an int.
        if (milliseconds < 0 || milliseconds >= 86400000L)
            throw new IllegalArgumentException(String.format("Milliseconds out of bound: %,d", milliseconds));

        Calendar result = beginOfToday();
        // For example 3,600,000 gives 01:00 today.
        result.add(Calendar.MILLISECOND, (int) milliseconds);
        return result;
    }

    /**
     * Formats a {@code duration} to strings similar with {@code 1 hour 23 minutes 45 seconds}.
     *
     * @param durationInMillis duration in milliseconds.
     * @return like {@code 1 hour 23 minutes 45 seconds}.
     */
    @NonNull
    public static String formatXHoursYMinutesZSeconds(@NonNull Context context, long durationInMillis)
    {
        // For 5,025,000 ms, h is 1 and m is 23; seconds are shown only in the branch below.
        int h = (int) (durationInMillis / 3_600_000);
        int m = (int) ((durationInMillis - h * 3_600_000L) / 60_000);

        String result = null;
        if (h >= 1)
            result = context.getResources().getQuantityString(R.plurals.ptext__x_hours, h, h);
        if (m != 0)
            result = result == null
                    ? context.getResources().getQuantityString(R.plurals.ptext__x_minutes, m, m)
                    : result + " " + context.getResources().getQuantityString(R.plurals.ptext__x_minutes, m, m);

        // Seconds are shown only under one minute, or when hours and minutes both are zero; 59,999
        // ms gives "59 seconds", and 3,600,000 gives "1 hour" alone.
        if ((result == null || durationInMillis < 60_000))
        {
            int s = (int) (durationInMillis / 1_000);
            result = context.getResources().getQuantityString(R.plurals.ptext__x_seconds, s, s);
        }

        return result;
    }

    private DateTime() {}// Cannot instantiate this.

}
