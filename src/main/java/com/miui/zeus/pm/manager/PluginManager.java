/*
 * Loads named plugins for the host and keeps them up to date in the background. loadPluginBlocked
 * reuses a plugin cached in mPlugins, or loads a previously downloaded APK and downloads one first
 * if none exists, or picks the newer compatible APK of the bundled asset and the downloaded copy.
 * initPlugin then starts the plugin's launcher and caches it. checkUpdate allows one update check
 * per plugin every MIN_INTERVAL, using timestamps in shared preferences, and queues a
 * DownloadPluginRunnable. That runnable asks the update server for a newer build, verifies it and
 * replaces the downloaded APK, which the next load then picks up. A crash count kept by
 * CrashMonitor can veto any plugin.
 */
package com.miui.zeus.pm.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miui.zeus.a.a.CrashMonitor;
import com.miui.zeus.logger.Logger;
import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.Md5Utils;
import com.miui.zeus.utils.PermissionUtils;
import com.miui.zeus.utils.PrefsWrapper;
import com.miui.zeus.utils.ThreadPools;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.a.PackageUtils;
import com.miui.zeus.utils.d.SafeRunnable;
import com.miui.zeus.utils.g.FileUtils;
import com.miui.zeus.utils.h.SignatureUtils;
import com.miui.zeus.utils.http.HttpResponse;
import com.miui.zeus.utils.http.HttpUtils;
import com.miui.zeus.utils.network.NetworkUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private singleton; callers reach it through getInstance.
 */
final class PluginManager implements IPluginManager {
    private static final String TAG = "PluginManager";
    private static final String PREF_NAME = "plugin_updater";
    // 过期时间检查
    private static final long MIN_INTERVAL = TimeUtils.ONE_DAY;

    /**
     * Holds plugins whose launcher was created, keyed by plugin name; only initPlugin puts entries
     * here, and only when the plugin has a non-null launcher.
     */
    private Map<String, IPlugin> mPlugins = new ConcurrentHashMap<String, IPlugin>();

    /**
     * When false, neither the first-time download nor the update checks run; it is changed through
     * setEnableUpdate.
     */
    boolean mEnableUpdate = true;
    Context mContext;
    // 保存插件的更新时间
    private PrefsWrapper mPrefsWrapper = new PrefsWrapper(PREF_NAME);

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile PluginManager sInstance;
    // 超过最大崩溃次数插件返回空
    private static final int MAX_CRASH_NUM = 20;

    public static PluginManager getInstance() {
        if (sInstance == null) {
            synchronized (PluginManager.class) {
                if (sInstance == null) {
                    sInstance = new PluginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * CrashMonitor is initialised with the application context and told not to count every crash;
     * plugin package names are registered with it later through addPlugPackageNameToCrashMonitor.
     */
    private PluginManager() {
        mContext = AppContext.getApplicationContext();
        if (CrashMonitor.getInstance() != null) {
            CrashMonitor.getInstance().init(mContext);
            CrashMonitor.getInstance().setCountAllCrashes(false);
        }
    }

    /**
     * Synchronized, so loads run one after another and racing callers cannot initialise a plugin
     * twice. Returns null for a missing info or name, for a plugin vetoed by the crash count, or
     * when the download path fails; a PluginLoadException from the asset path is rethrown, and the
     * blocking wait on the download task can also throw.
     */
    @Override
    public synchronized IPlugin loadPluginBlocked(final PluginUpdaterInfo updaterInfo) throws Exception {
        if (updaterInfo == null) {
            Logger.e(TAG, "PluginUpdaterInfo name is null!");
            return null;
        }
        final String pluginName = updaterInfo.getPluginName();
        if (TextUtils.isEmpty(pluginName)) {
            Logger.e(TAG, "Plugin name is empty!");
            return null;
        }
        Logger.d(TAG, "Load plugin[" + pluginName + "]");
        IPlugin currentPlugin = null;
        final Version sdkVersion = updaterInfo.getSdkVersion();
        // A cached plugin is returned as it is, with no version check and no update check on this
        // path.
        if (mPlugins.containsKey(pluginName)) {
            currentPlugin = mPlugins.get(pluginName);
            // 当前连续崩溃次数超过最大崩溃次数，则返回空
            if (isMoreThanMaxCrashNum(updaterInfo, currentPlugin)) {
                currentPlugin = null;
            } else {
                // The cached plugin's package name is registered with CrashMonitor again each time
                // the plugin is handed out.
                addPlugPackageNameToCrashMonitor(currentPlugin.getPackageName());
            }
        } else {
            // Without a preinstalled asset only the downloaded APK can be used; with one, the
            // asset is the baseline and a downloaded APK may replace it.
            if (!updaterInfo.getNeedPreAsset()) {
                final long startTime = System.currentTimeMillis();
                currentPlugin = ApkPluginBase.Factory.createDownloadApkPlugin(pluginName);
                final IPlugin downloadApk = currentPlugin;
                // The work runs on the AsyncTask thread pool, and get() blocks the caller until it
                // ends, so the method still returns its outcome synchronously.
                boolean result = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // First tries an APK that an earlier download already left on disk.
                            downloadApk.loadPluginBlocked();
                            if (downloadApk.loadSucceeded()) {
                                Logger.d(TAG, "Find local downloaded plugin, start load plugin");
                                initPlugin(pluginName, downloadApk);
                                updaterInfo.setCurrentPluginVersion(downloadApk.getVersion());
                                return true;
                            }

                            if (!mEnableUpdate) {
                                Logger.w(TAG, "Can't find local plugin, and the enable Update is closed");
                                return false;
                            }

                            if (!NetworkUtils.isConnected(mContext)) {
                                Logger.d(TAG, "Network not accessible");
                                return false;
                            }

                            Logger.d(TAG, "Can't find local plugin, start download");
                            // The update request reports plugin version 0.0.0 because no local
                            // build exists.
                            updaterInfo.setCurrentPluginVersion(new Version(0, 0, 0));
                            // Saving the time before downloading means the checkUpdate call in
                            // finally sees this as the latest check for the plugin.
                            saveUpdateTime(updaterInfo.getPluginName());
                            // Called with run() on this thread rather than queued, so the download
                            // finishes before the APK is reloaded; a null current plugin makes the
                            // runnable accept any remote version.
                            new DownloadPluginRunnable(updaterInfo, null).run();
                            Logger.d(TAG, "Plugin has downloaded, start load plugin");
                            // Reloads the same plugin object, which now reads the file the
                            // runnable moved into place.
                            downloadApk.loadPluginBlocked();
                            if (downloadApk.loadSucceeded()) {
                                Logger.d(TAG, "Load successful, init plugin");
                                initPlugin(pluginName, downloadApk);
                            } else {
                                Logger.d(TAG, "Load fail, please check");
                                return false;
                            }

                            return true;
                        } catch (Exception e) {
                            Logger.e(TAG, "Prepare download plugin exception:", e);
                            return false;
                        } finally {
                            // Runs on the background thread whether loading succeeded, failed or
                            // threw, and it finishes before get() returns.
                            if (mEnableUpdate && downloadApk != null) {
                                checkUpdate(updaterInfo, downloadApk);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                if (result) {
                    Logger.d(TAG, "Load download plugin success, cost time : " + (System.currentTimeMillis() - startTime));
                } else {
                    // A false result drops the plugin object, so the caller gets null.
                    currentPlugin = null;
                }
            } else {
                // The bundled APK must load and be compatible with the SDK version; otherwise a
                // PluginLoadException is thrown.
                try {
                    IPlugin assetPlugin = ApkPluginBase.Factory.createAssetApkPlugin(pluginName);
                    if (assetPlugin == null) {
                        throw new PluginLoadException("Create Asset plugin[" + pluginName + "] failed");
                    }

                    assetPlugin.loadPluginBlocked();
                    if (assetPlugin.loadSucceeded()) {
                        // fail safe
                        if (!assetPlugin.getVersion().isCompatibleWith(sdkVersion)) {
                            throw new PluginLoadException("Asset plugin[ " + pluginName + "]["
                                    + assetPlugin.getVersion() + "] isn't compatible with  Sdk[" + sdkVersion + "]");
                        }

                        // Load download apk if possible
                        IPlugin downloadApk = ApkPluginBase.Factory.createDownloadApkPlugin(pluginName);
                        downloadApk.loadPluginBlocked();
                        // The downloaded APK is used only if it loaded, is compatible and is
                        // strictly newer. For example, asset 1.0.0 with download 1.1.0 picks the
                        // download, while a download of 1.0.0 keeps the asset.
                        if (downloadApk.loadSucceeded() && downloadApk.getVersion().isCompatibleWith(sdkVersion)
                                && downloadApk.getVersion().isNewerThan(assetPlugin.getVersion())) {
                            currentPlugin = downloadApk;
                        } else {
                            currentPlugin = assetPlugin;
                        }
                        Logger.d(TAG, "Use the plugin, its version : " + currentPlugin.getVersion());
                        updaterInfo.setCurrentPluginVersion(currentPlugin.getVersion());

                        // On this path the crash veto is checked before initialising, and a vetoed
                        // plugin is never started.
                        if (isMoreThanMaxCrashNum(updaterInfo, currentPlugin)) {
                            currentPlugin = null;
                        } else {
                            initPlugin(pluginName, currentPlugin);
                        }
                    } else {
                        throw new PluginLoadException("Load Asset plugin[" + pluginName + "] failed");
                    }
                } catch (PluginLoadException ex) {
                    // Logged and rethrown, so the caller learns that the asset plugin cannot be
                    // used.
                    Logger.e(TAG, "Load plugin[" + pluginName + "] exception", ex);
                    throw ex;
                } catch (Exception e) {
                    // Other exceptions are only logged, and the method returns whatever
                    // currentPlugin held when the exception occurred.
                    Logger.e(TAG, "Load plugin[" + pluginName + "] exception", e);
                } finally {
                    // Runs after success or failure, but only when a plugin was chosen.
                    if (mEnableUpdate && currentPlugin != null) {
                        checkUpdate(updaterInfo, currentPlugin);
                    }
                }
            }
        }
        return currentPlugin;
    }

    /**
     * The launcher's onCreate gets the plugin file path before the plugin is cached, so later
     * loads reuse only plugins with a launcher; if onCreate throws, the exception is logged and
     * the plugin stays uncached.
     */
    final void initPlugin(String pluginName, IPlugin currentPlugin) {
        try {
            IPluginLauncher launcher = currentPlugin.getLauncher();
            if (launcher != null) {
                launcher.onCreate(mContext, currentPlugin.getPluginFilePath());
                mPlugins.put(pluginName, currentPlugin);
            }
            addPlugPackageNameToCrashMonitor(currentPlugin.getPackageName());
        } catch (Exception e) {
            Logger.e(TAG, "initPlugin exception:", e);
        }
    }

    /**
     * The count comes from CrashMonitor as a whole, not from this plugin. Above MAX_CRASH_NUM
     * (from 21 crashes on) the plugin is vetoed and an update check starts, and a successfully
     * installed update resets the count.
     */
    private boolean isMoreThanMaxCrashNum(PluginUpdaterInfo updaterInfo, IPlugin currentPlugin) {
        boolean result = false;
        int crashNum = 0;
        if (null != currentPlugin && null != updaterInfo) {
            crashNum = CrashMonitor.getInstance().getCrashNum();
            if (crashNum > MAX_CRASH_NUM) {
                checkUpdate(updaterInfo, currentPlugin);
                result = true;
                Logger.e(TAG, "Current crash num is more than max crash num.");
            }
        }

        return result;
    }

    private void addPlugPackageNameToCrashMonitor(String pluginPackageName) {
        if (!TextUtils.isEmpty(pluginPackageName)) {
            CrashMonitor.getInstance().addPackageName(pluginPackageName);
        }
    }

    @Override
    public void setEnableUpdate(boolean enableUpdate) {
        mEnableUpdate = enableUpdate;
    }

    /**
     * Returns early without internet permission, without a connection, or when this plugin was
     * checked within MIN_INTERVAL; debuggable builds ignore the interval. Otherwise it records the
     * time first, then queues the download on the serial executor.
     */
    final void checkUpdate(PluginUpdaterInfo updaterInfo, IPlugin currentPlugin) {
        if (PermissionUtils.lacksInternetPermission(mContext, TAG)) {
            Logger.w(TAG, "Shouldn't access network, skip");
            return;
        }

        if (!NetworkUtils.isConnected(mContext)) {
            Logger.d(TAG, "Network not accessible");
            return;
        }

        long lastUpdateTime = getLastUpdateTime(updaterInfo.getPluginName());
        Logger.d(TAG, "Last check time is " + TimeUtils.format(lastUpdateTime));
        if (!TimeUtils.isExpired(lastUpdateTime, MIN_INTERVAL) && !AppContext.isDebuggable()) {
            Logger.w(TAG, "Not expired, skip");
            return;
        }

        saveUpdateTime(updaterInfo.getPluginName());
        ThreadPools.SERIAL_EXECUTOR.execute(new DownloadPluginRunnable(updaterInfo, currentPlugin));
    }

    private long getLastUpdateTime(String pluginName) {
        // Defaults to 0 for a plugin that was never checked.
        return mPrefsWrapper.getLong(pluginName, 0);
    }

    final void saveUpdateTime(String pluginName) {
        mPrefsWrapper.putLong(pluginName, System.currentTimeMillis());
    }

    /**
     * Fetches the update metadata and downloads the APK to a temporary file. The file is moved
     * over the downloaded-plugin path only after the MD5, version, launcher and signature checks
     * pass; any failed check returns and leaves the existing APK untouched.
     */
    class DownloadPluginRunnable extends SafeRunnable {
        private PluginUpdaterInfo mPluginUpdaterInfo;
        private IPlugin mCurrentPlugin;
        private String mPluginName;

        public DownloadPluginRunnable(PluginUpdaterInfo updaterInfo, IPlugin currentPlugin) {
            super(TAG, "Download the plugin[" + updaterInfo.getPluginName() + "] exception");
            mPluginUpdaterInfo = updaterInfo;
            mPluginName = updaterInfo.getPluginName();
            mCurrentPlugin = currentPlugin;
        }

        @Override
        protected void execute() throws Exception {
            // Locking on the class serialises every instance, including the one run directly from
            // loadPluginBlocked and those on the serial executor, so two downloads never write the
            // same temporary file at once.
            synchronized (DownloadPluginRunnable.class) {
                updateBlocked();
            }
        }

        private void updateBlocked() throws Exception {
            // Update it if possible
            Logger.d(TAG, "Update plugin: " + mPluginName + ", currentPlugin: " + mCurrentPlugin);
            HttpResponse<PluginUpdater.RemotePlugin> response = new PluginUpdater(mPluginUpdaterInfo).doUpdate();
            Logger.d(TAG, "response: " + response);
            if (response == null || !response.isSuccessful()) {
                Logger.w(TAG, "response error");
                return;
            }

            PluginUpdater.RemotePlugin remote = response.getResult();
            if (remote == null) {
                Logger.d(TAG, "No remote plugin");
                return;
            }

            if (TextUtils.isEmpty(remote.mPluginUrl)) {
                Logger.d(TAG, "No remote plugin url");
                return;
            }

            Logger.d(TAG, "url : " + remote.mPluginUrl);
            HttpURLConnection conn = HttpUtils.get(remote.mPluginUrl, null);
            if (conn == null) {
                Logger.e(TAG, "Http connection couldn't be established");
                return;
            }

            // A new plugin object is created here only to learn the target path of the downloaded
            // APK.
            String pluginPath = ApkPluginBase.Factory.createDownloadApkPlugin(mPluginName)
                    .getPluginFilePath();
            // Writing to a sibling .tmp file keeps the current APK intact until verification
            // passes.
            String tmpFilePath = pluginPath + ".tmp";
            // Notice: Update after success
            try {
                boolean success = FileUtils.writeToFile(conn.getInputStream(), tmpFilePath);
                if (!success) {
                    Logger.e(TAG, "Download plugin[" + mPluginName + "] failed");
                    return;
                }

                // Verify MD5
                if (!TextUtils.isEmpty(remote.mMd5)) {
                    // The MD5 check is skipped when the server sends no MD5, and the comparison
                    // ignores case.
                    String fileMD5 = Md5Utils.getFileMd5(new File(tmpFilePath));
                    if (!remote.mMd5.equalsIgnoreCase(fileMD5)) {
                        Logger.e(TAG, "MD5 mismatched, expect: " + remote.mMd5 + ", actual: " + fileMD5);
                        return;
                    }
                }

                // Verify update plugin version
                Version updatePluginVersion = PluginManagerUtils.parseVersion(tmpFilePath);
                if (mCurrentPlugin == null) { // 本地没有插件，则直接拿远程插件
                    Logger.d(TAG, "Can't find local apk, using the update apk");
                } else { // 本地有插件，如果远程插件版本较低，就没必要用了
                    // An update must parse to a valid version strictly newer than the running one;
                    // with 1.2.0 running, a download of 1.2.0 or 1.1.9 is rejected.
                    if (!updatePluginVersion.valid() || !updatePluginVersion.isNewerThan(mCurrentPlugin.getVersion())) {
                        Logger.e(TAG, "Lower version, download: " + updatePluginVersion
                                + ", current: " + mCurrentPlugin.getVersion());
                        return;
                    }
                }

                // Verify launcher
                String launcher = PluginManagerUtils.parseLauncher(tmpFilePath);
                // A plugin without Launcher meta-data could not be started by initPlugin, so it is
                // rejected.
                if (TextUtils.isEmpty(launcher)) {
                    Logger.e(TAG, "No Launcher, " + remote.mPluginUrl);
                    return;
                }

                // Verify signature
                if (SignatureUtils.matchesMd5(
                        PackageUtils.getArchiveSignatures(PluginManager.this.mContext, tmpFilePath),
                        mPluginUpdaterInfo.getSignatureMd5())) {
                    Logger.d(TAG, "Verify signature success");
                } else {
                    Logger.e(TAG, "Verify signature failed");
                    return;
                }

                // After a successful move the crash count is reset, so the new build starts with a
                // fresh allowance under MAX_CRASH_NUM.
                if (FileUtils.move(tmpFilePath, pluginPath)) {
                    CrashMonitor.getInstance().resetCrashNum();
                    Logger.d(TAG, "Use newer download plugin, version: " + updatePluginVersion + " at netx time.");
                } else {
                    Logger.e(TAG, "Move " + tmpFilePath + " -> " + pluginPath + " failed!");
                }
            } finally {
                // The temporary file is deleted on every exit path, except in debuggable builds,
                // where it stays on disk.
                if (!AppContext.isDebuggable()) {
                    FileUtils.delete(tmpFilePath);
                }
            }
        }
    }
}
