package com.melbezo.logger

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.Keep
import timber.log.Timber

/**
 * Log tree for release builds.
 * Logs WARNING and above by default.
 * Splits long messages into chunks.
 */
@Keep
class ReleaseLogTree(
    private val minLogLevel: Int = Log.WARN
) : Timber.Tree() {

    companion object {
        /** Maximum length of a single logged chunk */
        private const val MAX_LOG_LENGTH = 4000
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= minLogLevel
    }

    @SuppressLint("LogNotTimber")
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!isLoggable(tag, priority)) return

        // A message of exactly 4000 characters takes the split path and is logged as one chunk.
        if (message.length < MAX_LOG_LENGTH) {
            // Short message — log directly
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(priority, tag, message)
            }
            return
        }

        // Long message — split by newlines and chunks
        var start = 0
        val length = message.length

        while (start < length) {
            var newline = message.indexOf('\n', start)
            if (newline == -1) newline = length

            // Because this is a do-while, a blank line between two newlines is still logged once
            // as an empty part.
            do {
                // A chunk ends at the next newline or after 4000 characters. A 9000-character line
                // becomes chunks of 4000, 4000 and 1000.
                val end = minOf(newline, start + MAX_LOG_LENGTH)
                val part = message.substring(start, end)
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, part)
                } else {
                    Log.println(priority, tag, part)
                }
                start = end
            } while (start < newline)

            start++ // skip newline char
        }
    }
}
