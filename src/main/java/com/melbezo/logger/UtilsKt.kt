@file:JvmName("UtilsKt")

package com.melbezo.logger

import android.content.Context
import androidx.annotation.Keep
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns the main logs directory.
 *
 * Automatically creates the directory if it does not exist.
 *
 * Path:
 * <filesDir>/logs
 *
 * @param context Provides a context to locate the application-specific directory.
 * @return The log directory, or the files directory if the log directory cannot be created.
 */
internal fun getLogDirectory(context: Context): File? {
    val baseDir = context.filesDir
    // If filesDir is missing and cannot be created, it is returned anyway.
    if (baseDir.exists() || baseDir.mkdirs()) {
        val logsDir = File(baseDir, "logs")
        return when {
            logsDir.exists() -> logsDir
            // Creates logs dir
            logsDir.mkdirs() -> logsDir
            // Falls back to the files directory
            else -> context.filesDir
        }
    }
    return baseDir
}

fun getLogDirectoryCompat(context: Context): File? = getLogDirectory(context)

/**
 * Returns a formatted log file name.
 *
 * Format:
 * <appName>_yyyy-MM-dd-HHmmss_SSS.log
 *
 * @param context Provides a context to obtain app name.
 * @return Log file name
 */
@Keep
internal fun fileName(context: Context): String {
    val now = Date(System.currentTimeMillis())
    // Locale.US keeps ASCII digits on any device. The milliseconds give files made within the same
    // second different names.
    val formatter = SimpleDateFormat("yyyy-MM-dd-HHmmss_SSS", Locale.US)

    return "${context.appName()}_${formatter.format(now)}.log"
}

/**
 * Creates a new log file inside the app-specific log directory.
 *
 * @param context Provides context to access app-specific log directory.
 * @return The created log file, or null if the log directory could not be resolved.
 */
@Keep
internal fun generateFile(context: Context): File? {
    // Only the path is built here; the file is not created on disk.
    return getLogDirectory(context)?.let { dir ->
        File(dir, fileName(context))
    }
}
