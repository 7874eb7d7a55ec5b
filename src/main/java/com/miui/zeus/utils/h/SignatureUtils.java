/*
 * Hashes the first certificate's encoding with MD5 and compares its 32-digit hex form with the
 * given text, ignoring case; null, empty or unmatched input gives false.
 */
package com.miui.zeus.utils.h;

import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {
    /**
     * Whether the MD5 of the first certificate is md5, ignoring case.
     */
    public static boolean matchesMd5(Signature[] signatures, String md5) {
        try {
            return signatures != null && signatures.length > 0 && String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()))).equalsIgnoreCase(md5);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
