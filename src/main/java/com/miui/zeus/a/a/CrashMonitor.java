/*
 * Counts uncaught crashes in the preference file zeus_crash, so the number outlives the crashed
 * process and can be read or reset at a later start. init, run once, puts the singleton in front
 * of the default handler already set. After that, each crash is counted first. It is counted
 * always by default, or only when a frame of it or its causes is in an added package once counting
 * all is off. Then it is handed to the earlier handler.
 */
package com.miui.zeus.a.a;

import android.content.Context;

import com.miui.zeus.utils.PrefsWrapper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The crash monitor: counts the app's uncaught crashes, every one or only those with a frame in a
 * watched package, in SharedPreferences so that the count outlives the crashed process.
 */
public class CrashMonitor implements Thread.UncaughtExceptionHandler {
    private static final String KEY_CRASH_NUM = "crash_num";
    private static final CrashMonitor sInstance = new CrashMonitor();

    private final PrefsWrapper mPrefs = new PrefsWrapper("zeus_crash");
    /**
     * Copy-on-write, so the handler can walk the set on a crashing thread while other threads add
     * names; a name added twice is kept once.
     */
    private final Set<String> mPackages = new CopyOnWriteArraySet<String>();
    /**
     * True until setCountAllCrashes(false), so until then packages make no difference.
     */
    private volatile boolean mCountAll = true;
    /**
     * The default handler when init ran; null when there was none, and then nothing follows the
     * counting.
     */
    private Thread.UncaughtExceptionHandler mNext;
    private boolean mInitialized;

    public static CrashMonitor getInstance() {
        return sInstance;
    }

    /**
     * Puts the monitor in front of the uncaught-exception handler already set, once.
     */
    public synchronized void init(Context context) {
        if (!mInitialized) {
            mInitialized = true;
            // Read before the replacement below, or this monitor would hand each crash back to
            // itself.
            mNext = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void addPackageName(String packageName) {
        mPackages.add(packageName);
    }

    public void setCountAllCrashes(boolean countAll) {
        mCountAll = countAll;
    }

    public int getCrashNum() {
        return mPrefs.getInt(KEY_CRASH_NUM, 0);
    }

    public void resetCrashNum() {
        mPrefs.putInt(KEY_CRASH_NUM, 0);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mCountAll || isWatched(ex)) {
            // Read and written back with commit before the next handler runs.
            mPrefs.putInt(KEY_CRASH_NUM, getCrashNum() + 1);
        }
        if (mNext != null) {
            mNext.uncaughtException(thread, ex);
        }
    }

    private boolean isWatched(Throwable ex) {
        // Walks the whole cause chain, so a wrapped exception whose inner cause has a plugin frame
        // still counts.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                for (String packageName : mPackages) {
                    // The added dot limits a match to the package and its subpackages: with
                    // pm.sample.plugin added, pm.sample.plugin.Launcher matches and
                    // pm.sample.pluginx.Main doesn't.
                    if (frame.getClassName().startsWith(packageName + ".")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
