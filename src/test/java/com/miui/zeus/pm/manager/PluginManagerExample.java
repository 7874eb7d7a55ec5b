package com.miui.zeus.pm.manager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.miui.zeus.utils.e_2;
import com.miui.zeus.utils.r;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import pm.sample.plugin.Launcher;
import stubs.UpdateServer;

/**
 * The host's part, on Robolectric: mvn -B test -Dtest=PluginManagerExample.
 * The host's assets (demo_asset.apk) come from src/test/plugins/host.apk.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerExample {
    @Test
    public void loadPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        e_2.setApplicationContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        File folder = Files.createTempDirectory("update").toFile();
        Files.copy(new File("src/test/plugins/plugin-1.1.0.apk").toPath(), new File(folder, "demo-1.1.0.apk").toPath());
        HttpServer server = UpdateServer.start(folder, 0);

        PluginUpdaterInfo info = new PluginUpdaterInfo("demo", new r(1, 0, 0), new r(1, 0, 0), true,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/update", "key", "token",
                Launcher.SIGNATURE_MD5);
        IPlugin plugin = PluginManager.getInstance().loadPluginBlocked(info);
        System.out.println("Loaded plugin " + plugin.getPackageName() + " " + plugin.getVersion()
                + " from " + plugin.getPluginFilePath());
        System.out.println("Its launcher's onCreate received " + Launcher.sContext + ", " + Launcher.sPluginFilePath);
        server.stop(0);
    }
}
