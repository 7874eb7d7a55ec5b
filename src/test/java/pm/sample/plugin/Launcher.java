package pm.sample.plugin;

import android.content.Context;

import com.miui.zeus.pm.interfaces.IPluginLauncher;

/**
 * The plugin's side: the launcher that the sample plugin APKs name; keeps what onCreate received.
 */
public class Launcher implements IPluginLauncher {
    /**
     * The MD5 of the certificate that the sample plugins are signed with (src/test/plugins/sample.p12).
     */
    public static final String SIGNATURE_MD5 = "62f9f660f5f42c086bf6b5be9642a2e3";
    public static Context sContext;
    public static String sPluginFilePath;

    @Override
    public void onCreate(Context context, String pluginFilePath) {
        sContext = context;
        sPluginFilePath = pluginFilePath;
    }
}
