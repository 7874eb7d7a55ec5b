/*
 * File helpers over plain paths: an existence test that treats null or empty paths as absent, a
 * stream-to-file copy that reports failure as false, and rename and delete that pass on the
 * platform's boolean result.
 */
package com.miui.zeus.utils.g;

import android.text.TextUtils;

import com.miui.zeus.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Writes the stream, then closes it, to the file at path, making its folder; true on success.
     */
    public static boolean writeToFile(InputStream in, String path) {
        File file = new File(path);
        // Needs a path with a parent folder; a failed mkdirs shows up as an IOException when the
        // file is opened.
        file.getParentFile().mkdirs();
        // The caller's stream is in the resources, so it is closed on success and on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // A partly written file is left in place.
            Logger.e(TAG, "Write " + path + " failed", e);
            return false;
        }
    }

    public static boolean move(String from, String to) {
        // A rename only; false when it can't happen, such as across file systems.
        return new File(from).renameTo(new File(to));
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
