/*
 * A three-part version compared part by part; every part is -1 when the text isn't exactly three
 * integers, which makes it invalid.
 */
package com.miui.zeus.utils;

import java.util.Arrays;

/**
 * A version major.minor.build; text that doesn't parse gives an invalid version.
 */
public class Version {
    /**
     * -1 in every part until set; valid requires all parts non-negative.
     */
    private final int[] mParts = {-1, -1, -1};

    public Version(int major, int minor, int build) {
        mParts[0] = major;
        mParts[1] = minor;
        mParts[2] = build;
    }

    public Version(String version) {
        String[] parts = version == null ? new String[0] : version.split("\\.");
        // Only exactly three parts are parsed; 1.2 or null stays all -1.
        if (parts.length == mParts.length) {
            try {
                for (int i = 0; i < parts.length; i++) {
                    mParts[i] = Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException e) {
                // Also undoes parts already parsed: 1.x.0 set the first part to 1 before failing.
                Arrays.fill(mParts, -1);
            }
        }
    }

    public boolean valid() {
        return mParts[0] >= 0 && mParts[1] >= 0 && mParts[2] >= 0;
    }

    public boolean isNewerThan(Version other) {
        // The first differing part decides: 1.10.0 against 1.9.9 stops at 10 > 9 and is newer;
        // equal versions give false, and an invalid -1 part loses to any valid one.
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] != other.mParts[i]) {
                return mParts[i] > other.mParts[i];
            }
        }
        return false;
    }

    /**
     * Whether this version works with the SDK version: both valid, with the same major number.
     */
    public boolean isCompatibleWith(Version sdkVersion) {
        return sdkVersion != null && valid() && sdkVersion.valid() && mParts[0] == sdkVersion.mParts[0];
    }

    @Override
    public String toString() {
        return mParts[0] + "." + mParts[1] + "." + mParts[2];
    }
}
