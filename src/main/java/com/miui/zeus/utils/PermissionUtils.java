/*
 * Checks whether the caller or this app holds INTERNET; when not, it logs a warning under the
 * caller's tag and returns true so callers can stop early.
 */
package com.miui.zeus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.miui.zeus.logger.Logger;

public class PermissionUtils {
    public static boolean lacksInternetPermission(Context context, String tag) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Logger.w(tag, "No INTERNET permission");
        return true;
    }
}
