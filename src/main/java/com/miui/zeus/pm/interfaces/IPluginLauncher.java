package com.miui.zeus.pm.interfaces;

import android.content.Context;

/**
 * The type of each plugin's launcher class, named by the Launcher meta-data of the plugin APK.
 */
public interface IPluginLauncher {
    void onCreate(Context context, String pluginFilePath);
}
