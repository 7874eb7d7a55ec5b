/*
 * Time helpers in milliseconds: expiry against the current clock, and text formatting in the
 * device's time zone.
 */
package com.miui.zeus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Whether at least interval ms have passed since time.
     */
    public static boolean isExpired(long time, long interval) {
        return System.currentTimeMillis() - time >= interval;
    }

    public static String format(long time) {
        // A new formatter on each call, since SimpleDateFormat instances must not be shared across
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
