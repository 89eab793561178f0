/*
 * Copies the content behind a Uri into a new temp file in a given cache directory, returning null
 * when the Uri is null or the resolver yields no stream; the private writeFrom extension does the
 * copying.
 */
package com.belbelio.android.util

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class UriFileUtils {

    companion object {

        // Copies the stream into this file and closes both streams.
        private fun File.writeFrom(inputStream: InputStream) {
            inputStream.use { input ->
                FileOutputStream(this).use { output ->
                    input.copyTo(output)
                }
            }
        }

        @JvmStatic
        fun copyUriToTempFile(uri: Uri?, contentResolver: ContentResolver, cacheDir: File): File? {

            if (uri == null) return null

            val input = contentResolver.openInputStream(uri) ?: return null
            // createTempFile adds a unique part to the name, so repeated calls never overwrite one
            // another's files.
            val tmp = File.createTempFile("temp_", ".zip", cacheDir)
            tmp.writeFrom(input)
            return tmp
        }
    }
}
