package com.belbelio.android.util

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.io.File

/**
 * Outcome of a Google account operation such as signing out. It may arrive on any thread.
 */
interface OperationCallback {
    fun success()
    fun failure()
}

/**
 * Outcome of the Google sign-in activity: the signed-in account, or failure.
 */
interface SignInCallback {
    fun success(signInAccount: GoogleSignInAccount)
    fun failure()
}

/**
 * Outcome of a Drive download: the local copy of the file, or failure. It may arrive on any
 * thread.
 */
interface GoogleDriveCallback {
    fun success(file: File)
    fun failure()
}
