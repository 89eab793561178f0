package com.zalteria.sdk.android.internal.call;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Works out the preview rotation from the camera sensor's mount angle and the current display
 * rotation.
 */
public class CameraViewImpl extends CameraImpl {

    /**
     * Constant for the rear camera.
     */
    public static final int CAMERA_POSITION_BACK = 0;

    /**
     * Constant for the front camera.
     */
    public static final int CAMERA_POSITION_FRONT = 1;

    /**
     * Constructor.
     * 
     * @param activity
     *            Activity which will be used to set / get service to change the settings
     */
    public CameraViewImpl(Activity activity) {
        super(activity);
    }

    /**
     * Calculates the correct rotation for the camera preview of the given camera.
     */
    public int getCameraDisplayOrientation(int cameraId) {
        // Store the current camera information
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Fills info.orientation, the sensor mount angle, and info.facing for this camera id.
        Camera.getCameraInfo(cameraId, info);
        // Get the rotation of the screen to adjust the preview image accordingly
        int displayOrientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        // Surface.ROTATION_* values are indices, not degrees, so they are converted here. Unknown
        // values fall back to 0.
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                displayOrientation = DEGREES_0;
                break;
            case Surface.ROTATION_90:
                displayOrientation = DEGREES_90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = DEGREES_180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = DEGREES_270;
                break;
            default:
                displayOrientation = DEGREES_0;
                break;
        }
        return getDisplayOrientation(info.orientation, displayOrientation,
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public int getDisplayOrientation(int orientation, int displayOrientation, boolean frontCamera) {
        boolean isLandscape = CameraViewImpl.isLandscape(displayOrientation);
        boolean isPortrait = CameraViewImpl.isPortrait(displayOrientation);
        // Example: a sensor at 90 with display at 0 gives 90 - 360 = -270, which naturalize turns
        // into 90. In portrait with the back camera, that is then mirrored to 270. A front sensor
        // at 270 with display at 90 gives 180, which is mirrored to 0.
        int degrees = orientation
                - (displayOrientation == DEGREES_0 ? DEGREES_360 : displayOrientation);

        degrees = naturalize(degrees);

        // The flip is applied for the front camera in landscape and for the back camera in
        // portrait.
        if ((isLandscape && frontCamera) || (isPortrait && !frontCamera)) {
            degrees = mirror(degrees);
        }

        return degrees;
    }

    /**
     * Gets the currently configured rotation of the display. This might be the natural rotation of the device, but
     * that is not guaranteed.
     * 
     * @param context
     *            The context object.
     * @return The display rotation.
     */
    public int getDisplayRotation(Context context) {
        // Same mapping as getCameraDisplayOrientation, but read through any Context. Unknown
        // values give 0.
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return DEGREES_0;
            case Surface.ROTATION_90:
                return DEGREES_90;
            case Surface.ROTATION_180:
                return DEGREES_180;
            case Surface.ROTATION_270:
                return DEGREES_270;
        }
        return DEGREES_0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalteria.sdk.android.internal.call.CameraImpl#getOrientation(boolean)
     */
    @Override
    public int getOrientation(boolean isFront) {
        // These constants are passed straight to Camera.getCameraInfo as camera ids.
        return getCameraDisplayOrientation(isFront ? CAMERA_POSITION_FRONT
                : CAMERA_POSITION_BACK);
    }

    /**
     * Checks if the current screen orientation is landscape.
     * 
     * @return {@code true} if the current screen orientation is landscape, {@code false} if the orientation is
     *         portrait.
     */
    public boolean isLandscape() {
        return isLandscape(getDisplayRotation(mActivity));
    }

    /**
     * Checks if the current screen orientation is portrait.
     * 
     * @return {@code true} if the current screen orientation is portrait, {@code false} if the orientation is
     *         landscape.
     */
    public boolean isPortrait() {
        return isPortrait(getDisplayRotation(mActivity));
    }

    private static boolean isLandscape(int displayOrientation) {
        return displayOrientation == DEGREES_90 || displayOrientation == DEGREES_270;
    }

    public static boolean isPortrait(int displayOrientation) {
        // 360 also counts as portrait. Any value other than 0, 90, 180, 270 or 360 is neither
        // portrait nor landscape.
        return displayOrientation == DEGREES_0 || displayOrientation == DEGREES_180
                || displayOrientation == DEGREES_360;
    }

    /**
     * Adds 180 modulo 360, for example 90 becomes 270. A value that is not a multiple of 90 gives
     * 0.
     */
    public static int mirror(int degrees) {
        switch (degrees) {
            case DEGREES_0:
            case DEGREES_360:
                return DEGREES_180;
            case DEGREES_90:
                return DEGREES_270;
            case DEGREES_270:
                return DEGREES_90;
            case DEGREES_180:
                return DEGREES_0;
            default:
                return 0;
        }
    }

    /**
     * Brings the result into 0..360. 360 itself becomes 0, -270 becomes 90, but 720 stops at 360,
     * which mirror still accepts.
     */
    private static int naturalize(int degrees) {
        if (degrees == 360) {
            return 0;
        } else if (degrees > 360) {
            while (degrees > 360) {
                degrees -= 360;
            }
            return degrees;
        } else if (degrees < 0) {
            while (degrees < 0) {
                degrees += 360;
            }
            return degrees;
        } else {
            return degrees;
        }
    }

}
