@file:JvmName("ExtensionsKt")

package com.melbezo.logger

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.Keep
import timber.log.Timber

/**
 * Returns the human-readable application name.
 * Falls back to "UnknownAppName" if the application info cannot be found.
 */
@Keep
fun Context.appName(): String {
    val pm = packageManager
    // On NameNotFoundException the error goes to Timber.e and a fixed name is returned, so callers
    // never see the exception.
    return try {
        val info = pm.getApplicationInfo(applicationInfo.packageName, 0)
        pm.getApplicationLabel(info).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        Timber.e(e)
        "UnknownAppName"
    }
}
