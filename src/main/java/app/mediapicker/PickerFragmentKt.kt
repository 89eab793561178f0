/*
 * Starts media picking from an activity or fragment. The getImage extensions build a FileReceiver
 * from the caller's block and request storage and camera permissions. When all are granted they
 * pass the receiver to show, which attaches one MediaPickerFragment with colors and aspect ratio
 * as arguments; on denial the receiver's onPermissionDenied runs instead. PickerLauncher calls
 * show directly, without asking for permissions.
 */
package app.mediapicker

import android.Manifest
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.permission.askPermissions

/**
 * Tag used both to add the fragment and to look it up, so a call while one is attached adds
 * nothing.
 */
private const val MFragment_TAG : String = "MPicker_Fragment_TAG"

object PickerLauncher {

    @JvmStatic
    fun launch(activity: FragmentActivity, listener: FileReceiverCallback) {
        // Passes -1 for both colors and leaves the aspect ratio at show's -1f defaults.
        activity.show(listener, -1, -1)
    }
}

fun AppCompatActivity.getImage (@ColorInt primaryColor: Int = -1,
                                @ColorInt primaryColorDark: Int = -1,
                                aspectRatioX: Float = -1f,
                                aspectRatioY: Float = -1f, listener: FileReceiver.() -> Unit) {
    val options = createOptions(listener)
    val allPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA)
    askPermissions(allPermissions) {
        onAllGranted {
            show(options, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY)
        }

        onDenied {
            options.onPermissionDenied()
        }
    }
}

fun Fragment.getImage (@ColorInt primaryColor: Int = -1,
                       @ColorInt primaryColorDark: Int = -1,
                       aspectRatioX: Float = -1f,
                       aspectRatioY: Float = -1f, listener: FileReceiver.() -> Unit) {
    val options = createOptions(listener)
    val allPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA)
    askPermissions(allPermissions) {
        onAllGranted {
            // When the fragment is not attached, activity is null and the receiver gets no
            // callback at all.
            this@getImage.activity?.show(options, primaryColor, primaryColorDark, aspectRatioX, aspectRatioY)
        }

        onDenied {
            options.onPermissionDenied()
        }
    }
}

// Adds the headless picker fragment unless one is already attached
private fun FragmentActivity.show(listener: FileReceiverCallback,
                                  primaryColor: Int,
                                  primaryColorDark: Int,
                                  aspectRatioX: Float = -1f,
                                  aspectRatioY: Float = -1f) {
    if (supportFragmentManager.findFragmentByTag(MFragment_TAG) == null) {
        val fragment =
            MediaPickerFragment().withListener(listener)
        val bundle = Bundle()
        bundle.putInt(BUNDLE_PRIMARY_COLOR, primaryColor)
        bundle.putInt(BUNDLE_PRIMARY_DARK_COLOR, primaryColorDark)
        bundle.putFloat(BUNDLE_ASPECT_RATIO_WIDTH, aspectRatioX)
        bundle.putFloat(BUNDLE_ASPECT_RATIO_HEIGHT, aspectRatioY)
        // Arguments are set before the transaction so the fragment can read them once added.
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction()
                .add(fragment, MFragment_TAG)
                .commit()
    }
}

fun createOptions(listener: FileReceiver.() -> Unit): FileReceiver {
    val option = FileReceiver()
    // Runs the caller's block on the new receiver so its handlers are set before it is returned.
    listener.invoke(option)
    return option
}
