/*
 * Static helpers that convert dp to pixels and that parse and format the server's date strings.
 * convertIcebergDateToString is the main path: it parses the text with getIcebergDate, labels
 * dates on the current or next calendar day as "Today" or "Tomorrow", asks formatPastDates for a
 * relative label, and otherwise falls back to parseDate with the caller's pattern. All parsing
 * goes through getDate, which yields the current time instead of failing.
 */
package com.zalnotec.iceberg.fragments.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Converter {

    private static String TAG = Converter.class.getName();
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    /**
     * A month here is four weeks, i.e. 28 days, so an age of 100 days becomes 100 / 28 = 3 months.
     */
    private static final long MONTH_MILLIS = 4 * WEEK_MILLIS;

    /**
     * Scales dp by densityDpi / 160 and truncates toward zero; 10 dp at 480 dpi gives 10 * 3 = 30
     * px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    /**
     * Uses a month, day and 12-hour time pattern in the default locale, with relative labels
     * allowed.
     */
    public static String convertIcebergDateToString(String iceberdDateServer) {
        return convertIcebergDateToString(iceberdDateServer, "MMM dd hh:mm a", Locale.getDefault(), true);
    }

    public static String convertIcebergDateToString(String iceberdDateServer, String format, Locale locale, boolean includeRelativeTime) {
        String formatIceberdDate = null;

        // An unparseable string becomes the current time, so it is rendered as "Today" plus the
        // current time.
        Date icebergFutureDate = getIcebergDate(iceberdDateServer);

        Calendar event = Calendar.getInstance();
        event.setTime(icebergFutureDate);

        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        // Year and day of year are compared together so the same date in another year does not
        // match; the Today and Tomorrow labels always use the default locale, not the locale
        // argument.
        if (event.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && event.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            formatIceberdDate = "Today " + Converter.parseDate(icebergFutureDate, "hh:mm a", Locale.getDefault());
        } else if (event.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                && event.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
            formatIceberdDate = "Tomorrow " + Converter.parseDate(icebergFutureDate, "hh:mm a", Locale.getDefault());
        } else if (!TextUtils.isEmpty(formatPastDates(event)) && includeRelativeTime) {
            formatIceberdDate = formatPastDates(event);
        } else {
            formatIceberdDate = Converter.parseDate(icebergFutureDate, format, locale);
        }
         
        return formatIceberdDate;
    }

    /**
     * Returns a label for the age now minus event time, each range including its older end: 1 to 2
     * days gives "Yesterday", 2 to 7 days gives whole days, 7 to 14 days "1 week ago", 14 to 28
     * days whole weeks (20 days gives 2 weeks), 28 to 56 days "1 month ago", and 56 to 168 days
     * whole 28-day months. Any other age, including future times, returns null.
     */
    public static String formatPastDates(Calendar event) {
        long time = event.getTimeInMillis();
        long now = System.currentTimeMillis();
        String ret = null;

        if (time <= now - 2 * MONTH_MILLIS && time > now - 6 * MONTH_MILLIS) {
            int months = (int) ((now - time) / MONTH_MILLIS);
            ret = months + " months ago";
        } else if (time <= now - MONTH_MILLIS && time > now - 2 * MONTH_MILLIS) {
            ret = "1 month ago";
        } else if (time <= now - 2 * WEEK_MILLIS && time > now - MONTH_MILLIS) {
            int weeks = (int) ((now - time) / WEEK_MILLIS);
            ret = weeks + " weeks ago";
        } else if (time <= now - WEEK_MILLIS && time > now - 2 * WEEK_MILLIS) {
            ret = "1 week ago";
        } else if (time <= now - (2 * DAY_MILLIS) && time > now - WEEK_MILLIS) {
            int days = (int) ((now - time) / DAY_MILLIS);
            ret = days + " days ago";
        } else if (time <= now - DAY_MILLIS && time > now - (2 * DAY_MILLIS)) {
            ret = "Yesterday";
        }

        return ret;
    }

    /**
     * The kk field reads the hour on a 1 to 24 scale.
     */
    public static Date getIcebergDate(String date) {
        return getDate("yyyy-MM-dd kk:mm:ss", date);
    }

    public static Date getSimpleDate(String date) {
        return getDate("yyyy-MM-dd", date);
    }

    /**
     * Returns the parsed date, or the current time when the text does not match the pattern; the
     * failure is only logged. Parsing uses the default locale.
     */
    public static Date getDate(String format, String date) {
        Date mDate = new Date();
        SimpleDateFormat df = new SimpleDateFormat(format);
        try {
            mDate = df.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        return mDate;
    }

    /**
     * Formats with the given pattern and locale.
     */
    public static String parseDate(Date date, String format, Locale locale) {
        SimpleDateFormat icebergDf = new SimpleDateFormat(format, locale);
        return icebergDf.format(date);
    }
}
