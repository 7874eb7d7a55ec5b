/*
 * Loads a plugin for the host's update info, blocking the caller, and turns updates on or off.
 */
package com.miui.zeus.pm.manager;

public interface IPluginManager {
    IPlugin loadPluginBlocked(PluginUpdaterInfo updaterInfo) throws Exception;

    void setEnableUpdate(boolean enableUpdate);
}
