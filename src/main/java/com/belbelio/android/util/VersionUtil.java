package com.belbelio.android.util;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class VersionUtil {

    /**
     * True on Jelly Bean (API 16) and later, where ActivityOptions and startActivity(Intent,
     * Bundle) exist.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
