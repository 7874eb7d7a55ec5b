package com.miui.zeus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.miui.zeus.logger.d;

public class h_2 {
    /**
     * Whether the app must not use the network: it lacks the INTERNET permission.
     */
    public static boolean j(Context context, String tag) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        d.c(tag, "No INTERNET permission");
        return true;
    }
}
