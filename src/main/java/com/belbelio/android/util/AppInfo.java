package com.belbelio.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jaltebex.VykeApplication;

/**
 * The installed app's version and the device's Android version, for the support mail and the
 * about screen.
 */
public class AppInfo {

    /** The Android release, e.g. "14"; "unknown" where the build does not say. */
    public static String getOsVersionSafe() {
        String release = Build.VERSION.RELEASE;
        return release != null ? release : "unknown";
    }

    /** The manifest's versionCode, or 0 when the package cannot be read. */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /** The manifest's versionName, or "" when the package cannot be read. */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo() {
        Context context = VykeApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
