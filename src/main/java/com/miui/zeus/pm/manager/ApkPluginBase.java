/*
 * Loads a plugin APK kept at a fixed path under the app's files folder. loadPluginBlocked lets the
 * subclass prepare the file. It then reads the version and launcher class name from a cache keyed
 * by file name when the file's modified time equals the cached one, and otherwise parses the APK
 * and refreshes the cache. Last it builds a DexClassLoader over the APK and creates the launcher.
 * Factory makes the two kinds: a downloaded APK that needs no preparing, and a host asset that is
 * copied out when absent or after the host app's version changes.
 */
package com.miui.zeus.pm.manager;

import android.content.Context;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.a.PackageUtils;
import com.miui.zeus.utils.g.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dalvik.system.DexClassLoader;

/**
 * A plugin APK at a known path, loaded through a DexClassLoader; its version and launcher are
 * cached by the APK's file name while the file is unchanged.
 */
abstract class ApkPluginBase implements IPlugin {
    private static final String TAG = "ApkPluginBase";

    private final String mPluginFilePath;
    /**
     * Volatile so loadSucceeded can read it without the lock; it turns true only after the
     * launcher is created.
     */
    private volatile boolean mLoadSucceeded;
    private Version mVersion;
    private IPluginLauncher mLauncher;
    private String mPackageName;

    ApkPluginBase(String pluginFilePath) {
        mPluginFilePath = pluginFilePath;
    }

    /**
     * Makes the APK ready at its path before a load; false when it can't be.
     */
    protected abstract boolean prepare() throws IOException;

    @Override
    public synchronized void loadPluginBlocked() {
        // Cleared first, so a failed reload never reports an earlier success; the other fields
        // keep what the last completed step set.
        mLoadSucceeded = false;
        try {
            File file = new File(mPluginFilePath);
            // prepare runs before the existence check because it may be what creates the file.
            if (!prepare() || !file.exists()) {
                Logger.d(TAG, "No plugin at " + mPluginFilePath);
                return;
            }
            String key = file.getName();
            String launcher;
            long lastModified = file.lastModified();
            // A rewritten file gets a new modified time, so it misses the cache and is parsed
            // again.
            if (lastModified == PluginManagerUtils.getLastModifiedTimeInCache(key)) {
                mVersion = new Version(PluginManagerUtils.getVersionInCache(key));
                launcher = PluginManagerUtils.getLauncherInCache(key);
            } else {
                mVersion = PluginManagerUtils.parseVersion(mPluginFilePath);
                launcher = PluginManagerUtils.parseLauncher(mPluginFilePath);
                PluginManagerUtils.setVersionInCache(key, mVersion.toString());
                PluginManagerUtils.setLauncherInCache(key, launcher);
                // Written last: until the time is stored, a later load still sees a mismatch and
                // re-parses instead of using half-written entries.
                PluginManagerUtils.setLastModifiedTimeInCache(key, lastModified);
            }
            Context context = AppContext.getApplicationContext();
            // getPackageArchiveInfo gives null for an APK it can't parse; the null dereference is
            // caught below and the load fails.
            mPackageName = context.getPackageManager().getPackageArchiveInfo(mPluginFilePath, 0).packageName;
            // The parent is this class's loader, so the plugin sees the same IPluginLauncher type
            // and the cast below holds; the code cache folder receives optimized dex.
            ClassLoader loader = new DexClassLoader(mPluginFilePath, context.getCodeCacheDir().getPath(), null,
                    ApkPluginBase.class.getClassLoader());
            // Needs a no-argument constructor and a class implementing IPluginLauncher; onCreate
            // isn't called here.
            mLauncher = (IPluginLauncher) loader.loadClass(launcher).getDeclaredConstructor().newInstance();
            mLoadSucceeded = true;
        } catch (Exception e) {
            Logger.e(TAG, "Load plugin " + mPluginFilePath + " exception", e);
        }
    }

    @Override
    public boolean loadSucceeded() {
        return mLoadSucceeded;
    }

    @Override
    public Version getVersion() {
        return mVersion;
    }

    @Override
    public IPluginLauncher getLauncher() {
        return mLauncher;
    }

    @Override
    public String getPluginFilePath() {
        return mPluginFilePath;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    static class Factory {
        private static String path(String dir, String apkName) {
            // Plain concatenation, so dir must carry its own slashes; the test expects files
            // folder + /asset_lib/demo_asset.apk for plugin demo.
            return AppContext.getApplicationContext().getFilesDir().getPath() + dir + apkName;
        }

        static IPlugin createDownloadApkPlugin(String pluginName) {
            return new ApkPluginBase(path(PluginManagerUtils.DOWNLOAD_LIB_DIR,
                    PluginManagerUtils.getDownloadApkName(pluginName))) {
                @Override
                protected boolean prepare() {
                    return true;
                }
            };
        }

        /**
         * The plugin that the host app bundles in its assets, copied out before a load; null when there is none.
         */
        static IPlugin createAssetApkPlugin(String pluginName) {
            final String assetName = PluginManagerUtils.getAssetApkName(pluginName);
            try {
                // Opens and closes the asset only to test whether it exists.
                AppContext.getApplicationContext().getAssets().open(assetName).close();
            } catch (IOException e) {
                Logger.w(TAG, "No asset " + assetName);
                return null;
            }
            return new ApkPluginBase(path(PluginManagerUtils.ASSET_LIB_DIR, assetName)) {
                @Override
                protected boolean prepare() throws IOException {
                    // The earlier copy is reused unless the host app's version has changed;
                    // otherwise the asset is copied again over it.
                    if (FileUtils.exists(getPluginFilePath()) && !PluginManagerUtils.isHostAppVersionModified()) {
                        return true;
                    }
                    Context context = AppContext.getApplicationContext();
                    InputStream in = context.getAssets().open(assetName);
                    if (!FileUtils.writeToFile(in, getPluginFilePath())) {
                        return false;
                    }
                    // Recorded only after a full copy, so a failed copy is retried on the next
                    // load.
                    PluginManagerUtils.setHostAppVersionCodeInCache(PackageUtils.getVersionCode(context));
                    return true;
                }
            };
        }
    }
}
