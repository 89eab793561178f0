/*
 * Exposes configuration strings implemented in native code; four lookups take an app code and
 * three take no argument.
 */
package com.jaltebex.keys

object KeyManager {

    /**
     * The library loads once, on first access to the object, before any external function runs.
     */
    init {
        System.loadLibrary("native-lib")
    }


    external fun getVendorName(appCode: Int): String
    external fun getVendorPassword(appCode: Int): String
    external fun getVendorUser(appCode: Int): String
    external fun getBaseUrl(appCode: Int): String

    external fun getS3Bucket(): String
    external fun getCustomAccessKey(): String
    external fun getCustomSecretKey(): String
}
