/*
 * Holds, per plugin, the name, the SDK and joiner API versions it must fit, whether an asset copy
 * is expected, and the update URL with the app key, token and signing certificate MD5 sent to or
 * checked against the update server. All fields are fixed at construction except the current
 * plugin version.
 */
package com.miui.zeus.pm.manager;

import com.miui.zeus.utils.Version;

/**
 * What the host tells of a plugin: how to load it, and where and as whom to ask for its updates.
 */
public class PluginUpdaterInfo {
    private final String mPluginName;
    private final Version mSdkVersion;
    /**
     * May be null; the tests pass null for it.
     */
    private final Version mSdkJoinerApiVersion;
    private final boolean mNeedPreAsset;
    private final String mUpdateUrl;
    private final String mAppKey;
    private final String mAppToken;
    /**
     * Hex MD5 of the plugin's signing certificate, in the form SignatureUtils.matchesMd5 compares
     * against.
     */
    private final String mSignatureMd5;
    /**
     * The only mutable field, volatile so a background update can read what the loading thread
     * set; null until set, and the tests expect a load to set it to the loaded plugin's version.
     */
    private volatile Version mCurrentPluginVersion;

    public PluginUpdaterInfo(String pluginName, Version sdkVersion, Version sdkJoinerApiVersion, boolean needPreAsset,
                             String updateUrl, String appKey, String appToken, String signatureMd5) {
        mPluginName = pluginName;
        mSdkVersion = sdkVersion;
        mSdkJoinerApiVersion = sdkJoinerApiVersion;
        mNeedPreAsset = needPreAsset;
        mUpdateUrl = updateUrl;
        mAppKey = appKey;
        mAppToken = appToken;
        mSignatureMd5 = signatureMd5;
    }

    public String getPluginName() {
        return mPluginName;
    }

    public Version getSdkVersion() {
        return mSdkVersion;
    }

    public Version getSdkJoinerApiVersion() {
        return mSdkJoinerApiVersion;
    }

    public boolean getNeedPreAsset() {
        return mNeedPreAsset;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public String getSignatureMd5() {
        return mSignatureMd5;
    }

    public Version getCurrentPluginVersion() {
        return mCurrentPluginVersion;
    }

    public void setCurrentPluginVersion(Version currentPluginVersion) {
        mCurrentPluginVersion = currentPluginVersion;
    }
}
