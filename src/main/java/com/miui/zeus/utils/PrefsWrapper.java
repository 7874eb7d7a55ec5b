package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A SharedPreferences file by name. It may be created before the context is handed over,
 * so the context is looked up at each use.
 */
public class PrefsWrapper {
    private final String mName;

    public PrefsWrapper(String name) {
        mName = name;
    }

    private SharedPreferences prefs() {
        return AppContext.getApplicationContext().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }
}
