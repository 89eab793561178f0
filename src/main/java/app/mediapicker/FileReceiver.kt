package app.mediapicker

import android.graphics.Bitmap
import android.net.Uri

/**
 * Exposes the callback interface as lambdas that are set after construction; each setter replaces
 * the previous handler.
 */
class FileReceiver : FileReceiverCallback {

    /**
     * Every handler starts as a no-op, so an event whose callback was never set is dropped rather
     * than failing.
     */
    private var mNoAccess: () -> Unit = {}
    private var mOnFileReceivedFailed: () -> Unit = {}
    private var mOnFileReceived: (files: List<Uri?>) -> Unit = {}
    private var mOnFileReceivedWithBitmap: (files: List<Uri?>, thumbnail: Bitmap) -> Unit = { _, _ -> }

    override fun onFileReceived(files: List<Uri?>) {
        mOnFileReceived(files)
    }

    override fun onFileReceivedWithBitmap(files: List<Uri?>, thumbnail: Bitmap) {
        mOnFileReceivedWithBitmap(files, thumbnail)
    }

    override fun onNoAccess() {
        mNoAccess()
    }

    override fun onFileReceivedFailed() {
        mOnFileReceivedFailed()
    }

    /**
     * A cropped image is a received file.
     */
    override fun onFilesReceived(files: List<Uri?>) {
        mOnFileReceived(files)
    }

    /**
     * A recorded video comes with its thumbnail, like a file received with a bitmap.
     */
    override fun onVideoReceived(files: List<Uri?>, thumbnail: Bitmap) {
        mOnFileReceivedWithBitmap(files, thumbnail)
    }

    /**
     * No handler is set for a cancelled pick, so it is dropped.
     */
    override fun onCancelled() {
    }

    /**
     * The picker's permissions were refused: reported as no access.
     */
    fun onPermissionDenied() {
        mNoAccess()
    }

    fun setNoAccessCallback(func: () -> Unit) {
        mNoAccess = func
    }

    fun setFileReceivedCallback(func: (files: List<Uri?>) -> Unit) {
        mOnFileReceived = func
    }

    fun setFileReceivedFailedCallback(func: () -> Unit) {
        mOnFileReceivedFailed = func
    }
}
