package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed by pinching or double-tapping (up to four times the
 * size that fits the view) and moved by dragging while zoomed. The picture starts fitted and
 * centred, and it is never moved off an edge of the view. A single tap counts as a click.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix mMatrix = new Matrix();
	/** Zoom relative to the fitted picture: 1 is fitted. */
	private float mZoom = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy((mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / mZoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mZoom > 1f) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					keepInside();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Scales the picture to fit the view, keeping its proportions, and centres it.
	 */
	private void fitToView() {
		Drawable drawable = getDrawable();
		// Before layout the size is 0 (also when ImageView's constructor sets an android:src,
		// before this class's fields exist); onSizeChanged fits the picture then.
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF view = new RectF(0, 0, getWidth(), getHeight());
		mMatrix.setRectToRect(picture, view, Matrix.ScaleToFit.CENTER);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInside();
	}

	/**
	 * Centres the picture along a side where it is smaller than the view, and otherwise moves it
	 * back so that no gap shows at that side's edges.
	 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(bounds);
		mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
				correction(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
