/*
 * Describes a timestamp relative to the current clock as short text such as "3 days ago" or "2
 * weeks from now". The Date overload maps null to an empty string and forwards epoch milliseconds
 * to the long overload, which does all the bucketing.
 */
package com.brivero.pocketfire.formatter;

import java.util.Date;
import java.util.Locale;

public class PF_IntervalFormat {

    public static final int MINUTE_MILLISECONDS = 60 * 1000;
    public static final int HOUR_MILLISECONDS = 60 * MINUTE_MILLISECONDS;
    public static final int DAY_MILLISECONDS = 24 * HOUR_MILLISECONDS;

    public static String format(Date timeStamp) {
        if (timeStamp == null) {
            return "";
        }
        return format(timeStamp.getTime());
    }

    public static String format(long millisLocal) {

        long timeMilli = millisLocal;
        long currentTimeMilli = System.currentTimeMillis();
        // testTime is in seconds: positive for past timestamps, negative for future ones, and
        // truncated toward zero.
        long testTime = (currentTimeMilli - timeMilli) / 1000;
        int secs = (int) testTime;
        // Hours come from the absolute value, so both directions share one ladder. Days, weeks and
        // months then use truncating division, with a month taken as 30.43 days. So 45 days counts
        // as 1 month, and 7 to 13 days as 1 week.
        int hours = (int) Math.floor(Math.abs(testTime) / 60f / 60f);
        int days = (int) Math.floor(hours / 24);
        int weeks = (int) Math.floor(days / 7);
        int months = (int) Math.floor(days / 30.43);
        int years = (int) Math.floor(months / 12);
        int mins = Math.abs(secs / 60);
        // The future branch has no years step, so 400 days ahead reads "13 months from now";
        // anything less than a minute ahead reads "now".
        if (testTime < 0) {
            if (months > 1) {
                return String.format(Locale.US, "%d months from now", months);
            } else if (months == 1) {
                return "1 month from now";
            } else if (weeks > 1) {
                return String.format(Locale.US, "%d weeks from now", weeks);
            } else if (weeks == 1) {
                return "1 week from now";
            } else if (days > 1) {
                return String.format(Locale.US, "%d days from now", days);
            } else if (days == 1) {
                return "1 day from now";
            } else if (hours > 1) {
                return String.format(Locale.US, "%d hours from now", hours);
            } else if (hours == 1) {
                return "1 hour from now";
            } else if (mins >= 1) {
                return String.format(Locale.US, "%d min from now", mins);
            } else {
                return "now";
            }
        } else {
            if (years > 1) {
                return String.format(Locale.US, "%d years ago", years);
            } else if (months > 1) {
                return String.format(Locale.US, "%d months ago", months);
            } else if (months == 1) {
                return "1 month ago";
            } else if (weeks > 1) {
                return String.format(Locale.US, "%d weeks ago", weeks);
            } else if (weeks == 1) {
                return "1 week ago";
            } else if (days > 1) {
                return String.format(Locale.US, "%d days ago", days);
            } else if (days == 1) {
                return "1 day ago";
            } else if (hours > 1) {
                return String.format(Locale.US, "%d hours ago", hours);
            } else if (hours == 1) {
                return "1 hour ago";
            } else if (mins >= 1) {
                return String.format(Locale.US, "%d min ago", mins);
            } else if (testTime >= 1) {
                return String.format(Locale.US, "%d sec ago", testTime);
            } else {
                return "now";
            }
        }
    }
}
