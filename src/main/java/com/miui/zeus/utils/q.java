package com.miui.zeus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class q {
    /**
     * The shortest time between two update checks of one plugin: a day.
     */
    public static final long bF = 24 * 60 * 60 * 1000L;

    /**
     * Whether at least interval ms have passed since time.
     */
    public static boolean b(long time, long interval) {
        return System.currentTimeMillis() - time >= interval;
    }

    public static String c(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
