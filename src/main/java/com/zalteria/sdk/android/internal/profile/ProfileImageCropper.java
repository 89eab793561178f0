package com.zalteria.sdk.android.internal.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.zalteria.sdk.android.IMManager.CompressionListener;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops an image file to a centred square JPEG for avatars. The first pass (alreadyResized false)
 * makes the full avatar; fed its own output with alreadyResized true it makes the thumbnail. The
 * result is a new file in the cache folder and the source is left untouched. Runs on the calling
 * thread, and the listener is called before cropImage returns.
 */
public class ProfileImageCropper {

    private static final int AVATAR_SIZE = 640;
    private static final int THUMBNAIL_SIZE = 160;
    private static final int JPEG_QUALITY = 90;

    /** errorType values passed to onCompressFailed */
    public static final int ERROR_DECODE = 1;
    public static final int ERROR_WRITE = 2;

    private final CompressionListener mListener;
    private final String mFilePath;
    private final boolean mAlreadyResized;
    private final int mRequestId;

    public ProfileImageCropper(CompressionListener listener, String filePath,
            boolean alreadyResized, int requestId) {
        mListener = listener;
        mFilePath = filePath;
        mAlreadyResized = alreadyResized;
        mRequestId = requestId;
    }

    public void cropImage() {
        int size = mAlreadyResized ? THUMBNAIL_SIZE : AVATAR_SIZE;
        Bitmap cropped = mFilePath == null ? null : decodeSquare(mFilePath, size);
        if (cropped == null) {
            mListener.onCompressFailed(mRequestId, ERROR_DECODE, mFilePath);
            return;
        }
        OutputStream out = null;
        try {
            File outFile = File.createTempFile(mAlreadyResized ? "avatar_thumb_" : "avatar_", ".jpg",
                    ZalteriaSDK.getContext().getCacheDir());
            out = new FileOutputStream(outFile);
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG encoding failed");
            }
            out.close();
            out = null;
            mListener.onCompressCompleted(mRequestId, outFile.getAbsolutePath());
        } catch (IOException e) {
            mListener.onCompressFailed(mRequestId, ERROR_WRITE, mFilePath);
        } finally {
            cropped.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes with the largest power-of-two sampling that keeps the short side at least size,
     * applies the EXIF rotation, then takes the centred square scaled down to at most size.
     */
    private static Bitmap decodeSquare(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        if (shortSide <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (shortSide / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        float scale = Math.min(1f, (float) size / side);
        matrix.postScale(scale, scale);
        matrix.postRotate(getRotation(path));
        Bitmap result = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side, matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int getRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
