package com.miui.zeus.utils.c;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.logger.d;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * What the platform tells of the device, the user and the application, for the update server.
 */
public class a {
    private static final String TAG = "ClientInfo";

    public static JSONObject M(Context context) {
        return json("model", Build.MODEL, "manufacturer", Build.MANUFACTURER,
                "os", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT);
    }

    public static JSONObject N(Context context) {
        Locale locale = Locale.getDefault();
        return json("language", locale.getLanguage(), "country", locale.getCountry());
    }

    public static JSONObject O(Context context) {
        return json("packageName", context.getPackageName(),
                "versionCode", com.miui.zeus.utils.a.a.w(context));
    }

    private static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            d.b(TAG, "json exception", e);
        }
        return result;
    }
}
