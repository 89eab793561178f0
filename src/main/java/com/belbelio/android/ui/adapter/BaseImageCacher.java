package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.util.BitmapBlur;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

import java.lang.ref.WeakReference;

/**
 * This class takes care of the Bitmap processing for message bubble images.
 * 
 */
public class BaseImageCacher {

	/**
	 * Decodes, scales, centre-crops and optionally blurs one bubble image off the main thread,
	 * then caches it by file path.
	 */
	private class BitmapBGWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private boolean needBlur = false;
		private final WeakReference<ZalteriaMessageBubbleImage> imageViewReference;
		private String mFilePath;

		public BitmapBGWorkerTask(
								  final ZalteriaMessageBubbleImage imageView,
								  final String filepath,
								  final boolean needToBlur) {
			imageViewReference = new WeakReference<ZalteriaMessageBubbleImage>(
					imageView);
			mFilePath = filepath;
			needBlur = needToBlur;
		}

		/**
		 * @return The attached view if this task is still its current task, else null
		 */
		private ZalteriaMessageBubbleImage getAttachedImageView() {
			final ZalteriaMessageBubbleImage imageView = imageViewReference.get();
			final BitmapBGWorkerTask bitmapImageWorkerTask = getBitmapImageWorkerTask(imageView);

			if (this == bitmapImageWorkerTask)
				return imageView;
			return null;
		}

		@Override
		protected Bitmap doInBackground(final Object... params) {
			// Blocks while paused; setPauseWork(false) wakes all waiters. An interrupt from
			// cancel(true) ends the wait and the loop exits on isCancelled.
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (final InterruptedException e) {
					}
				}
			}

			Bitmap bitmap = null;
			boolean cancel = isCancelled();
			final ZalteriaMessageBubbleImage imageView = getAttachedImageView();

			// Scale the image to match width and height of bubble layout to
			// avoid distortion.
			if (!cancel && imageView != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mFilePath, options);

				int height = options.outHeight;
				int width = options.outWidth;

				// Both sides larger: divide by the smaller ratio so the image still covers the
				// target. 400x300 for 100x100 gives ratios 3 and 4, so 133x100.
				if (width > mImageWidth && height > mImageHeight) {

					float avgHeightRatio, avgWidthRatio;
					avgHeightRatio = height / mImageHeight;
					avgWidthRatio = width / mImageWidth;

					if (avgHeightRatio > avgWidthRatio)
						avgHeightRatio = avgWidthRatio;
					width = (int) (width / avgHeightRatio);
					height = (int) (height / avgHeightRatio);
				} else if (width < mImageWidth && height < mImageHeight) {

					float avgHeightRatio, avgWidthRatio;
					avgHeightRatio = mImageHeight / height;
					avgWidthRatio = mImageWidth / width;

					if (avgHeightRatio < avgWidthRatio)
						avgHeightRatio = avgWidthRatio;

					width = (int) (width * avgHeightRatio);
					height = (int) (height * avgHeightRatio);

				} else if (width < mImageWidth || height < mImageHeight) {
					float avgHeightRatio, avgWidthRatio;

					if (width < mImageWidth) {
						avgWidthRatio = mImageWidth / width;
						height = (int) (height * avgWidthRatio);
						width = (int) (width * avgWidthRatio);
					} else if (height < mImageHeight) {
						avgHeightRatio = mImageHeight / height;
						width = (int) (width * avgHeightRatio);
						height = (int) (height * avgHeightRatio);
					}
				}

				// Sample size is chosen against the scaled size, so large files decode at a
				// fraction of full resolution.
				options.inSampleSize = calculateInSampleSize(options, width,
						height);

				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[16 * 1024];
				Bitmap temp = null;
				try {
					temp = BitmapFactory.decodeFile(mFilePath, options);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				try {
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				float ratioX = width / (float) options.outWidth;
				float ratioY = height / (float) options.outHeight;
				float middleX = width / 2.0f;
				float middleY = height / 2.0f;

				Matrix scaleMatrix = new Matrix();
				scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
				// Either allocation failing with OutOfMemoryError leaves null here; the task then
				// returns null and the view gets the default image.
				if (bitmap == null || temp == null) {
					return null;
				}

				Canvas canvas = new Canvas(bitmap);
				canvas.setMatrix(scaleMatrix);
				canvas.drawBitmap(temp, middleX - temp.getWidth() / 2, middleY
						- temp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

				// cut half the difference from top and bottom of the created
				// image to fit into the layout

				if (bitmap.getHeight() > mImageHeight
						|| bitmap.getWidth() > mImageWidth) {
					int yOffset = 0, h = bitmap.getHeight(), xOffset = 0, w = bitmap
							.getWidth();
					if (bitmap.getHeight() > mImageHeight) {
						yOffset = bitmap.getHeight() / 2
								- (int) (mImageHeight / 2);
						h = (int) mImageHeight;
					}
					if (bitmap.getWidth() > mImageWidth) {
						xOffset = bitmap.getWidth() / 2
								- (int) (mImageWidth / 2);
						w = (int) mImageWidth;
					}

					if (xOffset < 0)
						xOffset = 0;
					if (yOffset < 0)
						yOffset = 0;

					bitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, w,
							h);
				}
			}

			// The blur is applied before caching and the cache key carries the blur flag, so later
			// hits for this path return the variant that was requested.
			if (bitmap != null && needBlur)
				bitmap = BitmapBlur.blurBitmap(mContext, bitmap, 22);
			if (bitmap != null && mImageCache != null) {
				mImageCache.put(cacheKey(mFilePath, needBlur), bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Cancelled or failed loads show the default bitmap, but only on a view still bound to
			// this task.
			if (isCancelled()) {
				bitmap = null;
			}
			final ZalteriaMessageBubbleImage imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			} else if (bitmap == null && imageView != null) {
				imageView.setImageBitmap(mDefaultBGBitmap);
			}
		}
	}

	/**
	 * Returns a sample size of at least 1. 4000x3000 for 1000x750 rounds both ratios to 4; 12M /
	 * 16 = 750K pixels is under the 1.5M cap, so 4.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options,
			final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = Math.round((float) height / reqHeight);
			final int halfWidth = Math.round((float) width / reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize).

			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			// Raises the sample size until the decoded pixel count is at most twice the requested
			// count, which reins in extreme aspect ratios.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns false when the view is already loading this same path, so no duplicate task starts;
	 * a task for another path is cancelled.
	 */
	public static boolean cancelPotentialImageWork(final String filepath,
			final ZalteriaMessageBubbleImage bezelImageView) {
		final BitmapBGWorkerTask bitmapImageWorkerTask = getBitmapImageWorkerTask(bezelImageView);

		if (bitmapImageWorkerTask != null) {
			final String bitmapData = bitmapImageWorkerTask.mFilePath;
			// If bitmapData is not yet set or it differs from the new data
			if ((bitmapData == null) || (!bitmapData.equals(filepath))) {
				// Cancel previous task
				bitmapImageWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Finds the task through the placeholder drawable; null for a null view or a view showing a
	 * final bitmap.
	 */
	private static BitmapBGWorkerTask getBitmapImageWorkerTask(
			final ZalteriaMessageBubbleImage imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncImageDrawable) {
				final AsyncImageDrawable asyncDrawable = (AsyncImageDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private ImageCache mImageCache;
	public Context mContext;
	public final Bitmap mDefaultBGBitmap;
	private int mImageSize;

	public BaseImageCacher(final Context context, final int mImageSize) {
		mContext = context;
		this.mImageSize = mImageSize;
		mDefaultBGBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.empty_photo);
	}

	protected final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;
	/**
	 * Target size defaults to 100x100 until setImageSize is called.
	 */
	private float mImageWidth = 100, mImageHeight = 100;

	/**
	 * Sets up the image cache for the given fragment manager and cache
	 * parameters.
	 */
	public void addImageCache(final FragmentManager fragmentManager,
			final ImageCache.ImageCacheParams params) {
		mImageCache = ImageCache.findOrCreate(fragmentManager, params);
	}

	public float getImageHeight() {
		return mImageHeight;
	}

	public float getImageWidth() {
		return mImageWidth;
	}

	/**
	 * Order matters: no path or no storage permission shows the default at once, a cache hit is
	 * shown directly, and only a miss starts background work.
	 */
	public void loadBubbleImage(final String filepath,
			final ZalteriaMessageBubbleImage bubbleLayout, final boolean needBlur) {
		// if file path is null then set a default bitmap;
		if (filepath == null) {
			bubbleLayout.setImageBitmap(mDefaultBGBitmap);
			return;
		}

		if (!PermissionUtils.hasStoragePermission(VykeApplication.getInstance())) {
			bubbleLayout.setImageBitmap(mDefaultBGBitmap);
			return;
		}

		Bitmap bitmap = mImageCache == null ? null : mImageCache
				.get(cacheKey(filepath, needBlur));
		if (bitmap != null) {
			bubbleLayout.setImageBitmap(bitmap);
			return;
		}

		// If previous image being set into background for same bubbleLayout
		// then cancel the previous task.
		if (cancelPotentialImageWork(filepath, bubbleLayout)) {
			final BitmapBGWorkerTask task = new BitmapBGWorkerTask(
					bubbleLayout, filepath, needBlur);
			// The placeholder carries the task so a later call on the same view can find and
			// cancel it.
			bubbleLayout.setImageDrawable(new AsyncImageDrawable(mContext
					.getResources(), mDefaultBGBitmap, task));
			task.execute(filepath);
		}
	}

	public void setImageSize(final int width, final int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	private static String cacheKey(final String filepath, final boolean blur) {
		return blur ? filepath + ":blur" : filepath;
	}

	/**
	 * Clearing the pause wakes every waiting task; setting it only affects tasks that have not yet
	 * passed the wait.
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
	 * Placeholder that links a view to its task; the weak reference keeps the drawable from
	 * holding a finished task alive.
	 */
	private static class AsyncImageDrawable extends BitmapDrawable {
		private final WeakReference<BitmapBGWorkerTask> bitmapWorkerTaskReference;

		public AsyncImageDrawable(final Resources res,
				final Bitmap bitmapWithDefaultImage, final BitmapBGWorkerTask task) {
			super(res, bitmapWithDefaultImage);
			bitmapWorkerTaskReference = new WeakReference<BitmapBGWorkerTask>(
					task);
		}

		public BitmapBGWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private void setImageBitmap(final BezelImageView bezelImageView,
			final Bitmap bitmap) {
		bezelImageView.setImageBitmap(bitmap);
	}
}
