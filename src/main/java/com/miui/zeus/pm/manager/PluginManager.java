package com.miui.zeus.pm.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miui.zeus.a.a.b;
import com.miui.zeus.logger.d;
import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.e_2;
import com.miui.zeus.utils.f_2;
import com.miui.zeus.utils.h_2;
import com.miui.zeus.utils.l;
import com.miui.zeus.utils.network.a;
import com.miui.zeus.utils.p;
import com.miui.zeus.utils.q;
import com.miui.zeus.utils.r;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PluginManager implements IPluginManager {
    private static final String TAG = "PluginManager";
    private static final String PREF_NAME = "plugin_updater";
    // 过期时间检查
    private static final long MIN_INTERVAL = q.bF;

    private Map<String, IPlugin> mPlugins = new ConcurrentHashMap<String, IPlugin>();

    boolean mEnableUpdate = true;
    Context mContext;
    // 保存插件的更新时间
    private l mPrefsWrapper = new l(PREF_NAME);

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

    private PluginManager() {
        mContext = e_2.getApplicationContext();
        if (b.D() != null) {
            b.D().init(mContext);
            b.D().c(false);
        }
    }

    @Override
    public synchronized IPlugin loadPluginBlocked(final PluginUpdaterInfo updaterInfo) throws Exception {
        if (updaterInfo == null) {
            d.b(TAG, "PluginUpdaterInfo name is null!");
            return null;
        }
        final String pluginName = updaterInfo.getPluginName();
        if (TextUtils.isEmpty(pluginName)) {
            d.b(TAG, "Plugin name is empty!");
            return null;
        }
        d.d(TAG, "Load plugin[" + pluginName + "]");
        IPlugin currentPlugin = null;
        final r sdkVersion = updaterInfo.getSdkVersion();
        if (mPlugins.containsKey(pluginName)) {
            currentPlugin = mPlugins.get(pluginName);
            // 当前连续崩溃次数超过最大崩溃次数，则返回空
            boolean isMoreThanMaxCrashNum = isMorethanMaxCrashNum(updaterInfo, currentPlugin);
            if (isMoreThanMaxCrashNum) {
                currentPlugin = null;
            } else {
                addPlugPackageNameToCrashMonitor(currentPlugin.getPackageName());
            }
        } else {
            if (!updaterInfo.getNeedPreAsset()) {
                final long startTime = System.currentTimeMillis();
                currentPlugin = ApkPluginBase.Factory.createDownLoadApkPlugin(pluginName);
                final IPlugin downloadApk = currentPlugin;
                boolean result = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            downloadApk.loadPluginBlocked();
                            if (downloadApk.loadSucceeded()) {
                                d.d(TAG, "Find local downloaded plugin, start load plugin");
                                initPlugin(pluginName, downloadApk);
                                updaterInfo.setCurrentPluginVersion(downloadApk.getVersion());
                                return true;
                            }

                            if (!mEnableUpdate) {
                                d.c(TAG, "Can't find local plugin, and the enable Update is closed");
                                return false;
                            }

                            if (!a.S(mContext)) {
                                d.d(TAG, "Network not accessible");
                                return false;
                            }

                            d.d(TAG, "Can't find local plugin, start download");
                            updaterInfo.setCurrentPluginVersion(new r(0, 0, 0));
                            saveUpdateTime(updaterInfo.getPluginName());
                            new DownloadPluginRunnable(updaterInfo, null).run();
                            d.d(TAG, "Plugin has downloaded, start load plugin");
                            downloadApk.loadPluginBlocked();
                            if (downloadApk.loadSucceeded()) {
                                d.d(TAG, "Load successful, init plugin");
                                initPlugin(pluginName, downloadApk);
                            } else {
                                d.d(TAG, "Load fail, please check");
                                return false;
                            }

                            return true;
                        } catch (Exception e) {
                            d.b(TAG, "Prepare download plugin exception:", e);
                            return false;
                        } finally {
                            if (mEnableUpdate && downloadApk != null) {
                                checkUpdate(updaterInfo, downloadApk);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                if (result) {
                    d.d(TAG, "Load download plugin success, cost time : " + (System.currentTimeMillis() - startTime));
                } else {
                    currentPlugin = null;
                }
            } else {
                try {
                    IPlugin assetPlugin = ApkPluginBase.Factory.createAssetApkPlugin(pluginName);
                    if (assetPlugin == null) {
                        throw new PluginLoadException("Create Asset plugin[" + pluginName + "] failed");
                    }

                    assetPlugin.loadPluginBlocked();
                    if (assetPlugin.loadSucceeded()) {
                        // fail safe
                        if (!assetPlugin.getVersion().c(sdkVersion)) {
                            throw new PluginLoadException("Asset plugin[ " + pluginName + "]["
                                    + assetPlugin.getVersion() + "] isn't compatible with  Sdk[" + sdkVersion + "]");
                        }

                        // Load download apk if possible
                        IPlugin downloadApk = ApkPluginBase.Factory.createDownLoadApkPlugin(pluginName);
                        downloadApk.loadPluginBlocked();
                        if (downloadApk.loadSucceeded() && downloadApk.getVersion().c(sdkVersion)
                                && downloadApk.getVersion().b(assetPlugin.getVersion())) {
                            currentPlugin = downloadApk;
                        } else {
                            currentPlugin = assetPlugin;
                        }
                        d.d(TAG, "Use the plugin, its version : " + currentPlugin.getVersion());
                        updaterInfo.setCurrentPluginVersion(currentPlugin.getVersion());

                        boolean isMoreThanMaxCrashNum = isMorethanMaxCrashNum(updaterInfo, currentPlugin);
                        if (isMoreThanMaxCrashNum) {
                            currentPlugin = null;
                        } else {
                            initPlugin(pluginName, currentPlugin);
                        }
                    } else {
                        throw new PluginLoadException("Load Asset plugin[" + pluginName + "] failed");
                    }
                } catch (PluginLoadException ex) {
                    d.b(TAG, "Load plugin[" + pluginName + "] exception", ex);
                    throw ex;
                } catch (Exception e) {
                    d.b(TAG, "Load plugin[" + pluginName + "] exception", e);
                } finally {
                    if (mEnableUpdate && currentPlugin != null) {
                        checkUpdate(updaterInfo, currentPlugin);
                    }
                }
            }
        }
        return currentPlugin;
    }

    final void initPlugin(String pluginName, IPlugin currentPlugin) {
        try {
            IPluginLauncher launcher = currentPlugin.getLauncher();
            if (launcher != null) {
                launcher.onCreate(mContext, currentPlugin.getPluginFilePath());
                mPlugins.put(pluginName, currentPlugin);
            }
            addPlugPackageNameToCrashMonitor(currentPlugin.getPackageName());
        } catch (Exception e) {
            d.b(TAG, "initPlugin exception:", e);
        }
    }

    private boolean isMorethanMaxCrashNum(PluginUpdaterInfo updaterInfo, IPlugin currentPlugin) {
        boolean result = false;
        int crashNum = 0;
        if (null != currentPlugin && null != updaterInfo) {
            crashNum = b.D().z();
            if (crashNum > MAX_CRASH_NUM) {
                checkUpdate(updaterInfo, currentPlugin);
                result = true;
                d.b(TAG, "Current crash num is more than max crash num.");
            }
        }

        return result;
    }

    private void addPlugPackageNameToCrashMonitor(String pluginPackageName) {
        if (!TextUtils.isEmpty(pluginPackageName)) {
            b.D().n(pluginPackageName);
        }
    }

    @Override
    public void setEnableUpdate(boolean enableUpdate) {
        mEnableUpdate = enableUpdate;
    }

    final void checkUpdate(PluginUpdaterInfo updaterInfo, IPlugin currentPlugin) {
        if (h_2.j(mContext, TAG)) {
            d.c(TAG, "Shouldn't access network, skip");
            return;
        }

        if (!a.S(mContext)) {
            d.d(TAG, "Network not accessible");
            return;
        }

        long lastUpdateTime = getLastUpdateTime(updaterInfo.getPluginName());
        d.d(TAG, "Last check time is " + q.c(lastUpdateTime));
        if (!q.b(lastUpdateTime, MIN_INTERVAL) && !e_2.S()) {
            d.c(TAG, "Not expired, skip");
            return;
        }

        saveUpdateTime(updaterInfo.getPluginName());
        p.bz.execute(new DownloadPluginRunnable(updaterInfo, currentPlugin));
    }

    private long getLastUpdateTime(String pluginName) {
        return mPrefsWrapper.getLong(pluginName, 0);
    }

    final void saveUpdateTime(String pluginName) {
        mPrefsWrapper.putLong(pluginName, System.currentTimeMillis());
    }

    class DownloadPluginRunnable extends com.miui.zeus.utils.d.a {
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
            synchronized (DownloadPluginRunnable.class) {
                updateBlocked();
            }
        }

        private void updateBlocked() throws Exception {
            // Update it if possible
            d.d(TAG, "Update plugin: " + mPluginName + ", currentPlugin: " + mCurrentPlugin);
            com.miui.zeus.utils.http.d<PluginUpdater.RemotePlugin> response = new PluginUpdater(mPluginUpdaterInfo).doUpdate();
            d.d(TAG, "response: " + response);
            if (response == null || !response.isSuccessful()) {
                d.c(TAG, "response error");
                return;
            }

            PluginUpdater.RemotePlugin remote = response.getResult();
            if (remote == null) {
                d.d(TAG, "No remote plugin");
                return;
            }

            if (TextUtils.isEmpty(remote.mPluginUrl)) {
                d.d(TAG, "No remote plugin url");
                return;
            }

            d.d(TAG, "url : " + remote.mPluginUrl);
            HttpURLConnection conn = com.miui.zeus.utils.http.b.a(remote.mPluginUrl, null);
            if (conn == null) {
                d.b(TAG, "Http connection couldn't be established");
                return;
            }

            String pluginPath = ApkPluginBase.Factory.createDownLoadApkPlugin(mPluginName)
                    .getPluginFilePath();
            String tmpFilePath = pluginPath + ".tmp";
            // Notice: Update after success
            try {
                boolean success = com.miui.zeus.utils.g.a.a(conn.getInputStream(), tmpFilePath);
                if (!success) {
                    d.b(TAG, "Download plugin[" + mPluginName + "] failed");
                    return;
                }

                // Verify MD5
                if (!TextUtils.isEmpty(remote.mMd5)) {
                    String fileMD5 = f_2.d(new File(tmpFilePath));
                    if (!remote.mMd5.equalsIgnoreCase(fileMD5)) {
                        d.b(TAG, "MD5 mismatched, expect: " + remote.mMd5 + ", actual: " + fileMD5);
                        return;
                    }
                }

                // Verify update plugin version
                r updatePluginVersion = PluginManagerUtils.parseVersion(tmpFilePath);
                if (mCurrentPlugin == null) { // 本地没有插件，则直接拿远程插件
                    d.d(TAG, "Can't find local apk, using the update apk");
                } else { // 本地有插件，如果远程插件版本较低，就没必要用了
                    if (!updatePluginVersion.valid() || !updatePluginVersion.b(mCurrentPlugin.getVersion())) {
                        d.b(TAG, "Lower version, download: " + updatePluginVersion
                                + ", current: " + mCurrentPlugin.getVersion());
                        return;
                    }
                }

                // Verify launcher
                String launcher = PluginManagerUtils.parseLauncher(tmpFilePath);
                if (TextUtils.isEmpty(launcher)) {
                    d.b(TAG, "No Launcher, " + remote.mPluginUrl);
                    return;
                }

                // Verify signature
                if (com.miui.zeus.utils.h.b.a(com.miui.zeus.utils.a.a.r(PluginManager.this.mContext, tmpFilePath),
                        mPluginUpdaterInfo.getSignatureMd5())) {
                    d.d(TAG, "Verify signature success");
                } else {
                    d.b(TAG, "Verify signature failed");
                    return;
                }

                if (com.miui.zeus.utils.g.a.k(tmpFilePath, pluginPath)) {
                    b.D().A();
                    d.d(TAG, "Use newer download plugin, version: " + updatePluginVersion + " at netx time.");
                } else {
                    d.b(TAG, "Move " + tmpFilePath + " -> " + pluginPath + " failed!");
                }
            } finally {
                if (!e_2.S()) {
                    com.miui.zeus.utils.g.a.an(tmpFilePath);
                }
            }
        }
    }
}
