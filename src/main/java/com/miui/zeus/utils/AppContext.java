/*
 * Keeps the host's application context in a static field that any thread can read;
 * setApplicationContext must run before getApplicationContext or isDebuggable is used.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The host's application context, handed over once at the start.
 */
public class AppContext {
    private static volatile Context sContext;

    public static void setApplicationContext(Context context) {
        // Stores the application context, so a passed Activity isn't held.
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    public static boolean isDebuggable() {
        // Throws NullPointerException if no context was set.
        return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
