/*
 * A checked exception carrying only a message, for a plugin that can't be loaded.
 */
package com.miui.zeus.pm.manager;

public class PluginLoadException extends Exception {
    public PluginLoadException(String message) {
        super(message);
    }
}
