/*
 * Starts an image pick or a video capture as soon as its view is created, passes picked or
 * captured images through UCrop cropping, and reports the outcome to a FileReceiverCallback.
 * onAttach copies arguments into fields where -1 (or false) means unset, and every UCrop.Options
 * built later reads those fields. withListener must be called before any result arrives, because
 * the listener is only set there. Gallery picks come back through the GetContent launcher, camera
 * photos through TakePicture into outputCameraUri, and crop and older request-code results through
 * onActivityResult, which removes the fragment after a crop or a cancel. Video capture writes to
 * outputCameraUri and hands that Uri with its thumbnail straight to the listener.
 */
package app.mediapicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.wantok.vtl.R
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class MediaPickerFragment : Fragment() {

    /**
     * Set only by withListener; reading it earlier throws UninitializedPropertyAccessException, so
     * every result path depends on withListener having been called first.
     */
    private lateinit var listener: FileReceiverCallback

    /**
     * Returns this so the caller can chain the listener onto the fragment before adding it.
     */
    fun withListener(listener: FileReceiverCallback): MediaPickerFragment {
        this.listener = listener
        return this
    }

    /**
     * -1 marks an unset color, replaced from resources the first time a crop starts. Color.WHITE
     * is also the int -1, so a white argument is treated as unset.
     */
    private var primaryColor: Int = -1
    private var primaryColorDark: Int = -1
    /**
     * Applied to UCrop only when greater than 0; the -1 default keeps UCrop's own quality.
     */
    private var compressPercentage: Int = -1
    private var maxResultWidth: Int = -1
    private var maxResultHeight: Int = -1
    /**
     * Used only when both ratio parts are positive, e.g. 16f and 9f give a 16:9 crop box; either
     * part at -1 leaves the ratio free.
     */
    private var aspectRatioWidth: Float = -1f
    private var aspectRatioHeight: Float = -1f
    /**
     * Read in onViewCreated to choose between a gallery pick (false) and a video capture (true).
     */
    private var isForCameraImageVideo = false

    /**
     * Adds one copy of intent per activity that can resolve it, each pinned to that activity's
     * package. It mutates and returns the same list that was passed in; when nothing resolves, the
     * list comes back unchanged.
     */
    private fun addTargetedIntents(
        context: Context, list: ArrayList<Intent>, intent: Intent
    ): ArrayList<Intent> {
        val packagedManager = context.packageManager
        val resolvedInfo = packagedManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resolvedInfo) {
            val packageName = resolveInfo.activityInfo.packageName
            val targetedIntent = Intent(intent)
            targetedIntent.setPackage(packageName)
            list.add(targetedIntent)
        }
        return list
    }

    /**
     * Names a .jpeg after the current millisecond in the external cache and wraps it as a content
     * Uri with the authority packageName + ".provider", so the camera app can write to it. Returns
     * null when there is no activity or no external cache dir.
     */
    private fun createImageUri(): Uri? {
        val image = File(activity?.externalCacheDir?.path, "${System.currentTimeMillis()}.jpeg")
        return activity?.externalCacheDir?.let {
            FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", image)
        }
    }

    /**
     * Shared between launching a capture and handling its result, because the TakePicture callback
     * receives only a Boolean and the TakeVideo callback only a thumbnail.
     */
    var outputCameraUri: Uri? = null
    /**
     * Returns a plain file Uri in the external cache, used as UCrop's destination. Callers apply
     * !!, so a missing context or cache dir throws NullPointerException.
     */
    private fun createImageUriFromContext(): Uri? {
        val image = File(context?.externalCacheDir?.path, "${System.currentTimeMillis()}.jpeg")
        return context?.externalCacheDir?.let {
            Uri.fromFile(image)
        }
    }

    var cameraFilePath: String? = null

    /**
     * A null intent, a null data Uri, or the image-capture action all resolve to outputCameraUri.
     * Otherwise clipData wins over data, and only its first item is used: an intent with three
     * clip items yields item 0.
     */
    private fun getPickedUri(data: Intent?): Uri? {
        return if (data == null || data.data == null || data.action != null && data.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            // camera image
            outputCameraUri
        } else {
            when {
                // multiple images
                data.clipData != null -> {
                    data.clipData!!.getItemAt(0).uri
                }
                // single image
                data.data != null -> {
                    data.data
                }
                // camera image
                else -> {
                    outputCameraUri
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller closes both.
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
    }

    /**
     * GetContent gives null when the user backs out; in that case nothing is cropped and the
     * fragment stays attached.
     */
    private val pickImages =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { cropUri(it) }
        }
    /**
     * On success the crop is started first, then the fragment's removal is committed. On failure
     * nothing happens.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            Log.d("MMM", "null() called with: success = $success")
            if (success) {
                outputCameraUri?.let {
                    cropUri(it)
                    fragmentManager?.let {
                        it.beginTransaction().remove(this).commit()
                    }
                }
            }
        }

    /**
     * The TakeVideo contract returns only a thumbnail, so the video itself is reported through
     * outputCameraUri, which onViewCreated set before launching.
     */
    private val takeVideo =
        registerForActivityResult(ActivityResultContracts.TakeVideo()) { bitmap: Bitmap ->
            Log.d("MMMMM", "null() called with: bitmap = $bitmap")
            outputCameraUri?.let { listener.onVideoReceived(listOf(it), bitmap) }
        }


    /**
     * Builds crop options in which quality, aspect ratio and max size are applied only when
     * positive. Colors fall back to the app's primary resources and are stored in the fields, so
     * later crops reuse them. The result returns to onActivityResult as UCrop.REQUEST_CROP,
     * because the crop is started for this fragment.
     */
    private fun cropUri(uri: Uri) {
        val options = UCrop.Options()
        if (compressPercentage > 0) {
            options.setCompressionQuality(compressPercentage)
        }
        if (aspectRatioHeight > 0 && aspectRatioWidth > 0) {
            options.withAspectRatio(aspectRatioWidth, aspectRatioHeight)
        }
        if (maxResultWidth > 0 && maxResultHeight > 0) {
            options.withMaxResultSize(maxResultWidth, maxResultHeight)
        }
        if (primaryColor == -1) primaryColor =
            ContextCompat.getColor(
                requireActivity(),
                R.color.colorMyPrimary
            )
        if (primaryColorDark == -1) primaryColorDark =
            ContextCompat.getColor(
                requireActivity(),
                R.color.colorMyPrimaryDark
            )
        options.setToolbarColor(primaryColor)
        options.setRootViewBackgroundColor(Color.WHITE)
        options.setToolbarWidgetColor(Color.WHITE)
        options.setActiveWidgetColor(Color.WHITE)
        options.setStatusBarColor(primaryColorDark)
        UCrop.of(uri, this.createImageUriFromContext()!!).withOptions(options)
            .start(requireActivity(), this, UCrop.REQUEST_CROP)
    }

    private fun launchPicker(isCamera: Boolean) {
        if (!isCamera) {
            pickImages.launch("image/*")
        } else {
            // The Uri is kept in outputCameraUri before launching, because only the field lets the
            // result callback find the photo.
            outputCameraUri = createImageUri()
            takePicture.launch(outputCameraUri)
        }
    }

    /**
     * Acts only on RESULT_OK, dispatching by request code, and on RESULT_CANCELED. Any other
     * result code is ignored and the fragment stays attached.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == CHOOSER_INTENT_GALLERY)) {
                try {
                    // Returns early when the gallery intent carries no Uri, so no crop starts and
                    // the fragment is not removed.
                    val resultUri: Uri = data?.data ?: return
                    val options = UCrop.Options()
                    if (compressPercentage > 0) {
                        options.setCompressionQuality(compressPercentage)
                    }
                    if (aspectRatioHeight > 0 && aspectRatioWidth > 0) {
                        options.withAspectRatio(aspectRatioWidth, aspectRatioHeight)
                    }
                    if (maxResultWidth > 0 && maxResultHeight > 0) {
                        options.withMaxResultSize(maxResultWidth, maxResultHeight)
                    }
                    if (primaryColor == -1) primaryColor =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimary
                        )
                    if (primaryColorDark == -1) primaryColorDark =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimaryDark
                        )
                    options.setToolbarColor(primaryColor)
                    options.setRootViewBackgroundColor(Color.WHITE)
                    options.setToolbarWidgetColor(Color.WHITE)
                    options.setActiveWidgetColor(Color.WHITE)
                    options.setStatusBarColor(primaryColorDark)

                    UCrop.of(resultUri, this.createImageUriFromContext()!!)
                        .withOptions(options).start(requireActivity(), this, UCrop.REQUEST_CROP)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } // camera result
            else if ((requestCode == CHOOSER_INTENT_CAMERA)) {
                println("cameraFilePath $cameraFilePath")
                outputCameraUri?.let { imageUri ->
                    println("cameraFilePath inside $cameraFilePath")
                    // Copies the captured image into internal storage, named by whole seconds:
                    // 5000 ms gives temp_image_profile5.jpg, so two captures in the same second
                    // share one file.
                    val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
                    val file = File(
                        requireActivity().filesDir,
                        "temp_image_profile${System.currentTimeMillis() / 1000}.jpg"
                    )
                    val outputStream = FileOutputStream(file)
                    inputStream?.let { copyStream(it, outputStream) }

                    outputStream.close()
                    inputStream?.close()


                    // start crop camera result
                    val options = UCrop.Options()
                    if (compressPercentage > 0) {
                        options.setCompressionQuality(compressPercentage)
                    }
                    println("aspectRatioHeight $aspectRatioHeight, aspectRatioWidth $aspectRatioWidth")
                    if (aspectRatioHeight > 0 && aspectRatioWidth > 0) {
                        options.withAspectRatio(aspectRatioWidth, aspectRatioHeight)
                    }
                    if (maxResultWidth > 0 && maxResultHeight > 0) {
                        options.withMaxResultSize(maxResultWidth, maxResultHeight)
                    }
                    if (primaryColor == -1) primaryColor =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimary
                        )
                    if (primaryColorDark == -1) primaryColorDark =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimaryDark
                        )
                    options.setToolbarColor(primaryColor)
                    options.setRootViewBackgroundColor(Color.WHITE)
                    options.setToolbarWidgetColor(Color.WHITE)
                    options.setActiveWidgetColor(Color.WHITE)
                    options.setStatusBarColor(primaryColorDark)

                    // The crop source is the internal copy, not the camera's own Uri.
                    UCrop.of(Uri.parse(file.absolutePath), this.createImageUriFromContext()!!)
                        .withOptions(options).start(requireActivity(), this, UCrop.REQUEST_CROP)
                }
            }
            else if ((requestCode == CHOOSER_INTENT_REQUEST_CODE)) {
                // getPickedUri falls back to outputCameraUri, so this branch serves both chooser
                // picks and camera results.
                val pickedUri = getPickedUri(data)
                if (pickedUri != null) {
                    val options = UCrop.Options()
                    if (compressPercentage > 0) {
                        options.setCompressionQuality(compressPercentage)
                    }
                    println("aspectRatioHeight $aspectRatioHeight, aspectRatioWidth $aspectRatioWidth")
                    if (aspectRatioHeight > 0 && aspectRatioWidth > 0) {
                        options.withAspectRatio(aspectRatioWidth, aspectRatioHeight)
                    }
                    if (maxResultWidth > 0 && maxResultHeight > 0) {
                        options.withMaxResultSize(maxResultWidth, maxResultHeight)
                    }
                    if (primaryColor == -1) primaryColor =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimary
                        )
                    if (primaryColorDark == -1) primaryColorDark =
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.colorMyPrimaryDark
                        )
                    options.setToolbarColor(primaryColor)
                    options.setRootViewBackgroundColor(Color.WHITE)
                    options.setToolbarWidgetColor(Color.WHITE)
                    options.setActiveWidgetColor(Color.WHITE)
                    options.setStatusBarColor(primaryColorDark)

                    UCrop.of(pickedUri, this.createImageUriFromContext()!!)
                        .withOptions(options).start(requireActivity(), this, UCrop.REQUEST_CROP)
                }
            } // crop result
            else if ((requestCode == UCrop.REQUEST_CROP)) {
                // UCrop.getOutput reads the cropped file's Uri from the result intent; it is sent
                // to the listener as a one-element list.
                if (data != null) {
                    val resultUri = UCrop.getOutput(data)
                    val resultFiles = ArrayList<Uri?>()
                    resultFiles.add(resultUri)
                    listener.onFilesReceived(resultFiles)
                }
                // Removal happens whether or not the crop returned data.
                fragmentManager?.let {
                    it.beginTransaction().remove(this).commit()
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The fragment is removed before onCancelled runs. A cancel from any request,
            // including the crop, ends here.
            fragmentManager?.let {
                it.beginTransaction().remove(this).commit()
            }
            listener.onCancelled()
        }
    }

    /**
     * Missing keys default to -1 or false, the same as the field defaults, so an absent key or a
     * null bundle leaves an option unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            primaryColor = it.getInt(BUNDLE_PRIMARY_COLOR, -1)
            primaryColorDark = it.getInt(BUNDLE_PRIMARY_DARK_COLOR, -1)
            compressPercentage = it.getInt(BUNDLE_COMPRESS_PERCENTAGE, -1)
            maxResultWidth = it.getInt(BUNDLE_MAX_RESULT_WIDTH, -1)
            maxResultHeight = it.getInt(BUNDLE_MAX_RESULT_HEIGHT, -1)
            aspectRatioWidth = it.getFloat(BUNDLE_ASPECT_RATIO_WIDTH, -1f)
            aspectRatioHeight = it.getFloat(BUNDLE_ASPECT_RATIO_HEIGHT, -1f)
            isForCameraImageVideo = it.getBoolean(BUNDLE_CAMERA_VIDEO_IMAGE, false)
        }
    }


    /**
     * Same as createImageUri but with an .mp4 name, giving the video app a content Uri to write
     * to.
     */
    private fun createVideoUri(): Uri? {
        val image = File(activity?.externalCacheDir?.path, "${System.currentTimeMillis()}.mp4")
        return activity?.externalCacheDir?.let {
            FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", image)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; the picker starts later in onViewCreated.
        return inflater.inflate(R.layout.t_fragment, container, false)
    }

    /**
     * Each time the view is created, starts an image pick from the gallery, or video capture when
     * the arguments ask for the camera. The output Uri is stored first because the TakeVideo
     * result carries only a thumbnail.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isForCameraImageVideo) {
            launchPicker(false)
            return
        }
        outputCameraUri = createVideoUri()
        takeVideo.launch(outputCameraUri)
    }

    private fun onModeChanged(isForVideo: Boolean) {
    }
}
