package com.miui.zeus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The host's application context, handed over once at the start.
 */
public class e_2 {
    private static volatile Context sContext;

    public static void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * Whether the host app is debuggable.
     */
    public static boolean S() {
        return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
