package com.miui.zeus.logger;

import android.util.Log;

/**
 * The library's log: b errors, c warnings, d debug lines.
 */
public class d {
    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void b(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void c(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
