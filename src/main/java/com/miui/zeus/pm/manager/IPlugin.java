package com.miui.zeus.pm.manager;

import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.r;

public interface IPlugin {
    void loadPluginBlocked();

    boolean loadSucceeded();

    r getVersion();

    IPluginLauncher getLauncher();

    String getPluginFilePath();

    String getPackageName();
}
