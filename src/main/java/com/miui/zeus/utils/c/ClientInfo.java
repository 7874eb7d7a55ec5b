/*
 * Builds three JSON objects of plain platform facts for the update server: device model, maker, OS
 * release and API level; the default locale's language and country; and the package name and
 * version code.
 */
package com.miui.zeus.utils.c;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.a.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * What the platform tells of the device, the user and the application, for the update server.
 */
public class ClientInfo {
    private static final String TAG = "ClientInfo";

    public static JSONObject getDeviceInfo(Context context) {
        // sdk goes in as an int, the rest as strings.
        return json("model", Build.MODEL, "manufacturer", Build.MANUFACTURER,
                "os", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT);
    }

    public static JSONObject getUserInfo(Context context) {
        Locale locale = Locale.getDefault();
        return json("language", locale.getLanguage(), "country", locale.getCountry());
    }

    public static JSONObject getApplicationInfo(Context context) {
        return json("packageName", context.getPackageName(),
                "versionCode", PackageUtils.getVersionCode(context));
    }

    /**
     * Takes alternating keys and values, so it expects an even count with a String at each even
     * index.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "json exception", e);
        }
        return result;
    }
}
