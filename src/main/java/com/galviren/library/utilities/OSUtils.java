package com.galviren.library.utilities;

import android.os.Build;

/**
 * Operating-system description for the request logs.
 */
public class OSUtils {

    /**
     * For example "Android 15 (API 35)".
     */
    public static String getVersionInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
