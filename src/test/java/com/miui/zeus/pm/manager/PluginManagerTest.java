/*
 * Robolectric tests that drive PluginManager through its public calls against APKs in
 * src/test/plugins. They cover a downloaded or bundled plugin, the newer compatible one winning,
 * PluginLoadException, a plugin dropped after repeated crashes in its package, and updates fetched
 * or refused from a local HTTP server. Each test clears the static instance to get a new manager,
 * installs APKs by copying them to the download path the factory reports, and waits for background
 * work by draining the serial executor. The sample plugin's Launcher stores its onCreate arguments
 * in static fields the tests read back.
 */
package com.miui.zeus.pm.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.miui.zeus.a.a.CrashMonitor;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.ThreadPools;
import com.miui.zeus.utils.Version;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import pm.sample.plugin.Launcher;
import stubs.UpdateServer;

/**
 * Runs against Robolectric's simulated Android framework on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    /**
     * Relative to the test's working folder.
     */
    private static final String PLUGINS = "src/test/plugins/";
    private Application mApp;
    private PluginManager mManager;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Set before the manager exists, since plugin paths and preferences read this context.
        AppContext.setApplicationContext(mApp);
        // A new process: a new PluginManager
        Field instance = PluginManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // For a static field, set ignores its object argument.
        instance.set(null, null);
        mManager = PluginManager.getInstance();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            // Only tests that called serve have a server to stop.
            mServer.stop(0);
        }
    }

    private static PluginUpdaterInfo info(String name, boolean needPreAsset, String updateUrl) {
        // Both versions are 1.0.0, so plugins with major version 1 are compatible, and the
        // signature MD5 is the sample plugin's own.
        return new PluginUpdaterInfo(name, new Version(1, 0, 0), new Version(1, 0, 0), needPreAsset, updateUrl,
                "key", "token", Launcher.SIGNATURE_MD5);
    }

    private static String install(String apk, String name) throws Exception {
        // The factory gives the exact path the manager looks in for a download.
        File to = new File(ApkPluginBase.Factory.createDownloadApkPlugin(name).getPluginFilePath());
        to.getParentFile().mkdirs();
        // Throws if a file is already there, so a name can be installed only once per test.
        Files.copy(new File(PLUGINS + apk).toPath(), to.toPath());
        return to.getPath();
    }

    /** Serves apk as the plugin's version served, with INTERNET granted; the update URL. */
    private String serve(String apk, String served) throws Exception {
        // Grants INTERNET to the test app.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        File folder = Files.createTempDirectory("update").toFile();
        // Stored under the served file name, which carries the name and version, e.g. x-1.1.0.apk.
        Files.copy(new File(PLUGINS + apk).toPath(), new File(folder, served).toPath());
        mServer = UpdateServer.start(folder, 0);
        // Built from the port the started server reports.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/update";
    }

    /** Waits for the background update; whether the plugin's download now is apk. */
    private static boolean downloadIs(String apk, String name) throws Exception {
        // An empty task on the single-thread executor finishes only after every task queued before
        // it, so waiting on it waits for the update.
        ThreadPools.SERIAL_EXECUTOR.submit(() -> { }).get();
        // Compares bytes: the test host caches an APK's parsed manifest by path, so it can't be parsed again
        return Arrays.equals(Files.readAllBytes(new File(PLUGINS + apk).toPath()), Files.readAllBytes(
                new File(ApkPluginBase.Factory.createDownloadApkPlugin(name).getPluginFilePath()).toPath()));
    }

    private static void crash(String className) {
        Throwable crash = new RuntimeException("crash");
        // One frame of the given class, so CrashMonitor's package match sees only that class.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", null, 1)});
        // Called directly, so no thread dies; the count changes only if CrashMonitor handles this
        // call itself or through the chain.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    }

    @Test
    public void loadsDownloadedPlugin() throws Exception {
        String path = install("plugin-1.0.0.apk", "x");
        PluginUpdaterInfo info = info("x", false, null);
        mManager.loadPluginBlocked(info);
        // A load records the loaded version in the info.
        assertEquals("1.0.0", info.getCurrentPluginVersion().toString());
        // The launcher got the application context and the APK's own path.
        assertSame(mApp, Launcher.sContext);
        assertEquals(path, Launcher.sPluginFilePath);
    }

    @Test
    public void loadsAssetPlugin() throws Exception {
        IPlugin plugin = mManager.loadPluginBlocked(info("demo", true, null));
        assertEquals("1.0.0", plugin.getVersion().toString());
        // The asset is copied to files/asset_lib before loading.
        assertEquals(mApp.getFilesDir() + "/asset_lib/demo_asset.apk", Launcher.sPluginFilePath);
    }

    @Test
    public void newerCompatibleDownloadIsUsedInsteadOfAsset() throws Exception {
        // 1.1.0 has the SDK's major 1 and is newer than the asset's 1.0.0, so the download wins.
        String path = install("plugin-1.1.0.apk", "demo");
        IPlugin plugin = mManager.loadPluginBlocked(info("demo", true, null));
        assertEquals(path, plugin.getPluginFilePath());
        assertEquals("1.1.0", plugin.getVersion().toString());
    }

    @Test
    public void incompatibleOrMissingAssetThrows() throws Exception {
        // The 2.0.0 SDK doesn't match the asset's major 1, and no asset exists for plugin none;
        // both must throw PluginLoadException.
        for (PluginUpdaterInfo info : new PluginUpdaterInfo[]{new PluginUpdaterInfo("demo", new Version(2, 0, 0), null, true, null, "", "", ""),
                info("none", true, null)}) {
            try {
                mManager.loadPluginBlocked(info);
                fail(info.getPluginName());
            } catch (PluginLoadException expected) {
            }
        }
    }

    @Test
    public void keepsPluginUntilCrashesFromItsPackageExceedTwenty() throws Exception {
        install("plugin-1.0.0.apk", "x");
        PluginUpdaterInfo info = info("x", false, null);
        IPlugin plugin = mManager.loadPluginBlocked(info);
        // A crash in another package is expected to leave the count at 0.
        crash("other.Main");
        assertEquals(0, CrashMonitor.getInstance().getCrashNum());
        // Loads before each crash see counts 0 to 20 and keep the same plugin; after the 21st
        // crash the next load gives null.
        for (int i = 1; i <= 21; i++) {
            assertSame(plugin, mManager.loadPluginBlocked(info));
            crash("pm.sample.plugin.Launcher");
            assertEquals(i, CrashMonitor.getInstance().getCrashNum());
        }
        assertNull(mManager.loadPluginBlocked(info));
    }

    @Test
    public void downloadsMissingPlugin() throws Exception {
        String url = serve("plugin-1.0.0.apk", "x-1.0.0.apk");
        IPlugin plugin = mManager.loadPluginBlocked(info("x", false, url));
        assertEquals("1.0.0", plugin.getVersion().toString());
        assertEquals(plugin.getPluginFilePath(), Launcher.sPluginFilePath);
    }

    @Test
    public void newerPluginReplacesDownloadForNextLoadAndResetsCrashes() throws Exception {
        install("plugin-1.0.0.apk", "x");
        // Counting every crash, so even other.Main counts once.
        CrashMonitor.getInstance().setCountAllCrashes(true);
        crash("other.Main");
        assertEquals(1, CrashMonitor.getInstance().getCrashNum());
        String url = serve("plugin-1.1.0.apk", "x-1.1.0.apk");
        // The load still gives the installed 1.0.0, while 1.1.0 is fetched in the background.
        assertEquals("1.0.0", mManager.loadPluginBlocked(info("x", false, url)).getVersion().toString());
        // The background download replaced the file, and the crash count went back to 0.
        assertTrue(downloadIs("plugin-1.1.0.apk", "x"));
        assertEquals(0, CrashMonitor.getInstance().getCrashNum());
    }

    @Test
    public void rejectedUpdateLeavesOldApk() throws Exception {
        // lower version, MD5 mismatch, no Launcher, another signer
        String[] apks = {"plugin-1.0.0.apk", "plugin-1.2.0.apk", "nolauncher.apk", "otherkey.apk"};
        for (int i = 0; i < apks.length; i++) {
            // A name, and so paths, of its own: the test host caches an APK's parsed manifest by path
            String name = "x" + i;
            install("plugin-1.1.0.apk", name);
            IPlugin current = ApkPluginBase.Factory.createDownloadApkPlugin(name);
            // Loaded directly, only to read its current version for the info.
            current.loadPluginBlocked();
            String url = serve(apks[i], name + "-9.9.9.apk");
            // An answer whose md5 of 00 can't match the APK; used only for the 1.2.0 case.
            mServer.createContext("/bad", exchange -> UpdateServer.send(exchange, 200, ("{\"url\":\"http://127.0.0.1:"
                    + mServer.getAddress().getPort() + "/apk/" + name + "-9.9.9.apk\",\"md5\":\"00\"}").getBytes()));
            PluginUpdaterInfo info = info(name, false, i == 1 ? url.replace("/update", "/bad") : url);
            info.setCurrentPluginVersion(current.getVersion());
            // Runs the download task on the test thread, so its effects are done when it returns.
            mManager.new DownloadPluginRunnable(info, current).run();
            // Each round starts its own server on serve.
            mServer.stop(0);
            // Each rejected update must leave the 1.1.0 bytes in place; the APK name is the
            // failure message.
            assertTrue(apks[i], downloadIs("plugin-1.1.0.apk", name));
        }
    }

    @Test
    public void disabledUpdateAsksNothing() throws Exception {
        String url = serve("plugin-1.0.0.apk", "x-1.0.0.apk");
        // With updates off and nothing installed, the load gives null and nothing is downloaded.
        mManager.setEnableUpdate(false);
        assertNull(mManager.loadPluginBlocked(info("x", false, url)));
        ThreadPools.SERIAL_EXECUTOR.submit(() -> { }).get();
        assertFalse(new File(ApkPluginBase.Factory.createDownloadApkPlugin("x").getPluginFilePath()).exists());
    }

    @Test
    public void versionRules() {
        // Two parts make a version invalid, and so does a non-number.
        assertFalse(new Version("1.2").valid());
        assertFalse(new Version("1.x.0").valid());
        // Parts compare as numbers, not text.
        assertTrue(new Version("1.10.0").isNewerThan(new Version("1.9.9")));
        assertFalse(new Version(1, 0, 0).isNewerThan(new Version(1, 0, 0)));
        // Invalid versions are never compatible, not even with each other.
        assertFalse(new Version("x").isCompatibleWith(new Version("x")));
    }
}
