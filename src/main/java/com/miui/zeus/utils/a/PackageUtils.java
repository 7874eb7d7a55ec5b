/*
 * Package helpers: the version name and signing certificates of an APK file, and the host app's
 * version code. The signatures come from the APK's JAR signature: each entry is read through so
 * that the JDK can check its digest and report its certificates.
 */
package com.miui.zeus.utils.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PackageUtils {
    public static String getArchiveVersionName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // Null when the archive can't be parsed.
        return info == null ? null : info.versionName;
    }

    /**
     * The host app's versionCode, or -1.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The certificates that the APK's JAR (v1) signature signs all its entries with,
     * or null when an entry is unsigned or doesn't match its digest.
     */
    public static Signature[] getArchiveSignatures(Context context, String apkPath) {
        Certificate[] certificates = null;
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(apkPath)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Skips the signature files themselves, which carry no certificates of their own.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // The certificates are known once the entry has been read and checked
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) > 0) {
                    }
                }
                // Overwritten for each entry, so the result is the chain of the last entry
                // checked; any unsigned entry stops the loop with null.
                certificates = entry.getCertificates();
                if (certificates == null) {
                    break;
                }
            }
            // Also covers an APK with no entries outside META-INF.
            if (certificates == null) {
                return null;
            }
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < signatures.length; i++) {
                // Each Signature wraps one certificate's DER encoding.
                signatures[i] = new Signature(certificates[i].getEncoded());
            }
            return signatures;
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            return null;
        }
    }
}
