/*
 * The contract of one plugin: a blocking load, whether it worked, and its version, launcher, APK
 * path and package name.
 */
package com.miui.zeus.pm.manager;

import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.Version;

public interface IPlugin {
    void loadPluginBlocked();

    boolean loadSucceeded();

    Version getVersion();

    IPluginLauncher getLauncher();

    String getPluginFilePath();

    String getPackageName();
}
