/*
 * Holds package-wide constants: three distinct integer codes and the Bundle keys that carry picker
 * options into the fragment's arguments.
 */
package app.mediapicker

const val CHOOSER_INTENT_GALLERY = 4883
const val CHOOSER_INTENT_CAMERA = 4884
const val CHOOSER_INTENT_REQUEST_CODE = 4885

/**
 * Only the color and aspect-ratio keys are written by the launch helpers here.
 */
const val BUNDLE_PRIMARY_COLOR = "primary_color"
const val BUNDLE_PRIMARY_DARK_COLOR = "primary_dark_color"
const val BUNDLE_COMPRESS_PERCENTAGE = "compress_percentage"
const val BUNDLE_MAX_RESULT_WIDTH = "max_result_width"
const val BUNDLE_MAX_RESULT_HEIGHT = "max_result_height"
const val BUNDLE_ASPECT_RATIO_WIDTH = "aspect_ratio_width"
const val BUNDLE_ASPECT_RATIO_HEIGHT = "aspect_ratio_height"
const val BUNDLE_CAMERA_VIDEO_IMAGE = "camera_video_image"
