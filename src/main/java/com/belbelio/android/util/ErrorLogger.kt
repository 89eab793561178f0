package com.belbelio.android.util

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * Logs the failure of a Google task (sign-in, Drive request) whose caller has nothing else to do
 * about it.
 */
object ErrorLogger : OnFailureListener {
    private const val TAG = "GoogleDrive"

    override fun onFailure(e: Exception) {
        Log.e(TAG, "Google task failed", e)
    }
}
