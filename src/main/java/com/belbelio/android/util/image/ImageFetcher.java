package com.belbelio.android.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.util.VykeUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Loads image files and video thumbnails into ImageViews off the main thread, decoded down to
 * about the size given at construction. A cache hit is shown at once; otherwise the view shows the
 * loading image until its task finishes. A view reused for another key cancels its old task.
 */
public class ImageFetcher {

    protected final Context mContext;
    protected final int mImageSize;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    public ImageFetcher(final Context context, final int imageSize) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mImageSize = imageSize;
    }

    public void addImageCache(final FragmentManager fragmentManager,
            final ImageCache.ImageCacheParams params) {
        mImageCache = ImageCache.findOrCreate(fragmentManager, params);
    }

    public void setLoadingImage(final int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void loadImage(final String path, final ImageView imageView) {
        load(path, imageView, () -> decodeSampledFile(path, mImageSize));
    }

    /**
     * miniKind picks the 512x384 frame thumbnail, otherwise the 96x96 one.
     */
    public void loadVideoThumbnail(final String path, final ImageView imageView, final boolean miniKind) {
        final int kind = miniKind ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
        load("video:" + kind + ":" + path, imageView,
                () -> TextUtils.isEmpty(path) ? null : ThumbnailUtils.createVideoThumbnail(path, kind));
    }

    /**
     * While paused, started tasks wait before decoding (e.g. during a fling); resuming wakes them.
     */
    public void setPauseWork(final boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, running tasks skip decoding and set nothing on their views (the screen is
     * leaving); waiting tasks are woken so they can finish.
     */
    public void setExitTasksEarly(final boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /** The cache is memory only: on pause it gives back half of its budget. */
    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.trim();
        }
    }

    /** Empties the cache; it fills again on the next loads. */
    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.clear();
        }
    }

    /**
     * Shows the cached bitmap for key, or starts decoder off the main thread unless the view is
     * already loading the same key. A null key shows the loading image.
     */
    protected void load(final String key, final ImageView imageView, final Callable<Bitmap> decoder) {
        if (imageView == null) {
            return;
        }
        final LoadTask running = taskOf(imageView);
        if (running != null) {
            if (key != null && key.equals(running.mKey)
                    && running.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            running.cancel(true);
        }
        final Bitmap cached = key == null || mImageCache == null ? null : mImageCache.get(key);
        if (key == null || cached != null) {
            // No key shows the loading image as the final one.
            imageView.setImageBitmap(key == null ? mLoadingBitmap : cached);
            return;
        }
        final LoadTask task = new LoadTask(key, imageView, decoder);
        imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes a file with the largest power-of-two sample size that keeps both sides at least
     * size; null when the file is missing or undecodable.
     */
    protected static Bitmap decodeSampledFile(final String path, final int size) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = VykeUtils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static LoadTask taskOf(final ImageView imageView) {
        final Drawable drawable = imageView.getDrawable();
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTask.get() : null;
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mKey;
        private final WeakReference<ImageView> mViewRef;
        private final Callable<Bitmap> mDecoder;

        LoadTask(final String key, final ImageView imageView, final Callable<Bitmap> decoder) {
            mKey = key;
            mViewRef = new WeakReference<>(imageView);
            mDecoder = decoder;
        }

        /** The view, while it still shows this task's placeholder. */
        private ImageView attachedView() {
            final ImageView imageView = mViewRef.get();
            return imageView != null && taskOf(imageView) == this ? imageView : null;
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (final InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled() || mExitTasksEarly || mViewRef.get() == null) {
                return null;
            }
            Bitmap bitmap = null;
            try {
                bitmap = mDecoder.call();
            } catch (final Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.put(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly || bitmap == null) {
                return;
            }
            final ImageView imageView = attachedView();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /** Placeholder showing the loading image and linking its view to the task filling it. */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<LoadTask> mTask;

        AsyncDrawable(final Resources res, final Bitmap loading, final LoadTask task) {
            super(res, loading);
            mTask = new WeakReference<>(task);
        }
    }
}
