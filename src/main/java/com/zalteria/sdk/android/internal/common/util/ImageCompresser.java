package com.zalteria.sdk.android.internal.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalteria.sdk.android.IMManager.CompressionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks an image for sending: the longer side is brought down to at most MAX_SIDE pixels and
 * the result is written as a JPEG into the attachment compress folder; the source is left as it
 * is. Runs on the calling thread and calls the listener before compress() returns, with the
 * request id given to the constructor.
 */
public class ImageCompresser {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /** errorType values passed to onCompressFailed */
    public static final int ERROR_DECODE = 1;
    public static final int ERROR_WRITE = 2;

    private final CompressionListener mListener;
    private final String mImagePath;
    private final int mRequestId;

    public ImageCompresser(CompressionListener listener, String imagePath, int requestId) {
        mListener = listener;
        mImagePath = imagePath;
        mRequestId = requestId;
    }

    public void compress() {
        Bitmap bitmap = mImagePath == null ? null : decodeScaled(mImagePath);
        if (bitmap == null) {
            if (mListener != null) {
                mListener.onCompressFailed(mRequestId, ERROR_DECODE, mImagePath);
            }
            return;
        }
        File outFile = null;
        try {
            outFile = File.createTempFile("compressed_", ".jpg", new File(ZKFileStorage.getCompressFolder()));
            try (OutputStream out = new FileOutputStream(outFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            }
        } catch (IOException | RuntimeException e) {
            if (outFile != null) {
                outFile.delete();
            }
            outFile = null;
        } finally {
            bitmap.recycle();
        }
        if (mListener == null) {
            return;
        }
        if (outFile != null) {
            mListener.onCompressCompleted(mRequestId, outFile.getAbsolutePath());
        } else {
            mListener.onCompressFailed(mRequestId, ERROR_WRITE, mImagePath);
        }
    }

    /**
     * Decodes with the largest power-of-two sampling that keeps the longer side at least
     * MAX_SIDE, then scales down to exactly MAX_SIDE if still larger.
     */
    private static Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
