/*
 * Naming and caching helpers for plugin APKs. File names are built from a plugin name. Version,
 * launcher and last-modified values for each plugin are kept in the "zeus_pms" preferences under
 * keys of the form name_suffix, next to the host app's version code. The version and the Launcher
 * meta-data can also be read straight from an APK archive.
 */
package com.miui.zeus.pm.manager;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.PrefsWrapper;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.a.PackageUtils;
import com.miui.zeus.utils.g.FileUtils;

class PluginManagerUtils {
    private static final String TAG = "PluginManagerUtils";

    public final static String ASSET_LIB_DIR = "/asset_lib/";
    public final static String DOWNLOAD_LIB_DIR = "/download_lib/";

    private static final String SUFFIX_ASSET_APK = "_asset.apk";
    private static final String SUFFIX_DOWNLOAD_APK = "_download.apk";

    private static final PrefsWrapper APK_INFO_PREF = new PrefsWrapper("zeus_pms");
    //插件版本号
    private static final String KEY_SUFFIX_VERSION = "plugin_version";
    //插件最后修改时间
    private static final String KEY_SUFFIX_LAST_MODIFIED_TIME = "last_modified_time";
    private static final String KEY_SUFFIX_LAUNCHER = "plugin_launcher";
    //宿主的版本
    private static final String KEY_HOST_APP_VERSION = "host_app_version";

    /**
     * For example, plugin "foo" with KEY_SUFFIX_VERSION gives the key "foo_plugin_version".
     */
    private static String getCachedKey(String pluginName, String keySuffix) {
        return new StringBuffer().append(pluginName).append("_").append(keySuffix).toString();
    }

    /**
     * For example, "foo" gives "foo_asset.apk", and getDownloadApkName gives "foo_download.apk".
     */
    public static String getAssetApkName(String pluginName) {
        return new StringBuffer().append(pluginName).append(SUFFIX_ASSET_APK).toString();
    }

    public static String getDownloadApkName(String pluginName) {
        return new StringBuffer().append(pluginName).append(SUFFIX_DOWNLOAD_APK).toString();
    }

    /**
     * Returns -1 for an empty name or when nothing was stored.
     */
    public static long getLastModifiedTimeInCache(String pluginName) {
        long result = -1;
        if (!TextUtils.isEmpty(pluginName)) {
            result = APK_INFO_PREF.getLong(getCachedKey(pluginName, KEY_SUFFIX_LAST_MODIFIED_TIME), -1);
        }
        return result;
    }

    public static void setLastModifiedTimeInCache(String pluginName, long lastModifiedTime) {
        if (!TextUtils.isEmpty(pluginName)) {
            APK_INFO_PREF.putLong(getCachedKey(pluginName, KEY_SUFFIX_LAST_MODIFIED_TIME), lastModifiedTime);
        }
    }

    /**
     * Returns an empty string, not null, when the name is empty or no version is stored.
     */
    public static String getVersionInCache(String pluginName) {
        String result = "";
        if (!TextUtils.isEmpty(pluginName)) {
            result = APK_INFO_PREF.getString(getCachedKey(pluginName, KEY_SUFFIX_VERSION), "");
        }
        return result;
    }

    /**
     * Empty plugin names are ignored, so nothing is ever stored under a key that begins with "_".
     */
    public static void setLauncherInCache(String pluginName, String launcher) {
        if (!TextUtils.isEmpty(pluginName)) {
            APK_INFO_PREF.putString(getCachedKey(pluginName, KEY_SUFFIX_LAUNCHER), launcher);
        }
    }

    /**
     * Null when the name is empty or no launcher has been cached.
     */
    public static String getLauncherInCache(String pluginName) {
        String result = null;
        if (!TextUtils.isEmpty(pluginName)) {
            result = APK_INFO_PREF.getString(getCachedKey(pluginName, KEY_SUFFIX_LAUNCHER), null);
        }
        return result;
    }

    //mate data 中获取到名字
    public static String parseLauncher(String apkPath) {
        // A missing file yields null. Any null along the package-info, application-info or
        // meta-data chain throws and is caught, so an unreadable archive or one without a
        // "Launcher" entry also yields null.
        String result = null;
        if (FileUtils.exists(apkPath)) {
            try {
                result = AppContext.getApplicationContext().getPackageManager().getPackageArchiveInfo(apkPath,
                        PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS)
                        .applicationInfo.metaData.getString("Launcher");
            } catch (Exception e) {
                Logger.e(TAG, "Parse Launcher of Plugin[" + apkPath + "] exception", e);
            }
        }

        return result;
    }

    public static Version parseVersion(String apkPath) {
        // Reads the archive's version name; PluginManager checks the result with valid() before
        // comparing versions.
        String version = PackageUtils.getArchiveVersionName(AppContext.getApplicationContext(), apkPath);
        return new Version(version);
    }

    public static void setVersionInCache(String pluginName, String version) {
        if (!TextUtils.isEmpty(pluginName)) {
            APK_INFO_PREF.putString(getCachedKey(pluginName, KEY_SUFFIX_VERSION), version);
        }
    }

    public static void setHostAppVersionCodeInCache(int versionCode) {
        APK_INFO_PREF.putInt(KEY_HOST_APP_VERSION, versionCode);
    }

    public static int getHostAppVersionCodeInCache() {
        // Returns -1 when no host version was ever stored.
        return APK_INFO_PREF.getInt(KEY_HOST_APP_VERSION, -1);
    }

    /**
     * 宿主的版本号是否发生变化
     */
    public static boolean isHostAppVersionModified() {
        // Also true on first use, because the default of -1 differs from any real version code.
        return getHostAppVersionCodeInCache() != PackageUtils.getVersionCode(AppContext.getApplicationContext());
    }
}
