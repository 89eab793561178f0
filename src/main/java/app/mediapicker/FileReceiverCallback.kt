package app.mediapicker

import android.graphics.Bitmap
import android.net.Uri

/**
 * What the media picker reports back: picked or cropped files, a recorded video with its
 * thumbnail, a cancelled pick, or missing access.
 */
interface FileReceiverCallback {
    fun onFileReceived(files: List<Uri?>)

    fun onFileReceivedWithBitmap(files: List<Uri?>, thumbnail: Bitmap)

    /** The permissions the picker needs were refused. */
    fun onNoAccess()

    fun onFileReceivedFailed()

    /** The cropped image; an entry is null when the crop gave no output. */
    fun onFilesReceived(files: List<Uri?>)

    /** The recorded video and its thumbnail. */
    fun onVideoReceived(files: List<Uri?>, thumbnail: Bitmap)

    /** The user backed out of the picker, camera or crop screen. */
    fun onCancelled()
}
