/*
 * Probes one Android camera by id and collects its facing, mounting orientation and supported
 * preview sizes, formats and frame-rate ranges into public int fields and arrays. open checks the
 * id against the camera count, briefly opens the camera to read its Parameters, releases it, then
 * flattens each supported list into a primitive int array. It returns null when the id is out of
 * range or the camera cannot be opened.
 */
package org.pjsip;

import android.hardware.Camera;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class CameraCapabilities {
    public int facing;
    public int orientation;
    /**
     * Sizes and fps ranges are stored as flat pairs, while previewFormats holds one entry per
     * format.
     */
    public int[] previewSizes;
    public int[] previewFormats;
    public int[] previewFpsRanges;

    public CameraCapabilities() {
    }

    // Flattens the sizes into consecutive width/height pairs.
    private static int[] flattenSizes(List<Camera.Size> sizes) {
        // Two slots per size, so 640x480 and 320x240 give [640, 480, 320, 240].
        int[] result = new int[sizes.size() * 2];
        int index = 0;

        for (Camera.Size size : sizes) {
            result[index++] = size.width;
            result[index++] = size.height;
        }

        return result;
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static CameraCapabilities open(int cameraId) {
        if(cameraId < 0) {
            return null;
        } else if(cameraId >= getCameraCount()) {
            return null;
        } else {
            Camera camera = null;

            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.d("IOException", e.getMessage());
                return null;
            }

            CameraCapabilities capabilities = new CameraCapabilities();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            capabilities.facing = info.facing;
            capabilities.orientation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            // Parameters are read before release because a released Camera can no longer be
            // queried; the flattening below uses only the returned Parameters.
            camera.release();
            capabilities.previewFormats = flattenFormats(parameters.getSupportedPreviewFormats());
            capabilities.previewFpsRanges = flattenFpsRanges(parameters.getSupportedPreviewFpsRange());
            capabilities.previewSizes = flattenSizes(parameters.getSupportedPreviewSizes());
            return capabilities;
        }
    }

    // Flattens the ranges into consecutive min/max pairs.
    private static int[] flattenFpsRanges(List<int[]> ranges) {
        int[] result = new int[ranges.size() * 2];
        int index = 0;

        for (int[] range : ranges) {
            result[index++] = range[0];
            result[index++] = range[1];
        }

        return result;
    }

    private static int[] flattenFormats(List<Integer> formats) {
        int[] result = new int[formats.size()];
        int index = 0;

        for(Iterator<Integer> iterator = formats.iterator(); iterator.hasNext(); ++index) {
            result[index] = iterator.next();
        }

        return result;
    }
}
