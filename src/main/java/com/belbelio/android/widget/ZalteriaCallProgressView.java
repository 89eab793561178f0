/*
 * A TextView subclass that draws a tinted spinner bitmap turning once every two seconds inside a
 * square sized during measure. init builds the paints and turns the spinner drawable into a
 * bitmap. onMeasure sets the square side in size, and onDraw uses it to center and rotate the
 * bitmap, then invalidates itself to draw the next frame. onDraw does not call super, so no
 * TextView text or background drawing happens here.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class ZalteriaCallProgressView extends TextView {

	private static final int rotationPeriodMs = 2000;
	private static final float arcAngle = 352f;
	private static final float ratio = 0.5f;
	private Paint ringPaint;
	private Paint textPaint;
	private Bitmap spinnerBitmap;
	private float strokeWidth = 2f;
	private int size = -1;
	private float rotation = 0;
	private RectF bounds;
	private int centerX;
	private int textBaselineY;
	private Matrix matrix = new Matrix();

	public ZalteriaCallProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZalteriaCallProgressView(final Context context) {
		super(context);
		init();
	}

	/**
	 * Rasterizes a drawable at its intrinsic size; drawables without one (intrinsic size -1)
	 * become a 1x1 bitmap instead of failing in createBitmap.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		width = width > 0 ? width : 1;
		int height = drawable.getIntrinsicHeight();
		height = height > 0 ? height : 1;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// Exact spec size, otherwise the spinner's own size, within an at-most limit
	private int resolveSpecSize(final int measureSpec) {
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
			case MeasureSpec.EXACTLY:
				return specSize;
		}
		// resolveSize gives min(desired, spec size) under AT_MOST and the desired size under
		// UNSPECIFIED; a 48x40 bitmap against AT_MOST 30 gives 30.
		return resolveSize(Math.max(spinnerBitmap.getWidth(), spinnerBitmap.getHeight()), measureSpec);
	}

	protected void init() {
		// The cast drops the fractional part of the pixel dimension.
		strokeWidth = (int) VykeUtils.getResources()
				.getDimension(R.dimen.call_progress_stroke_width);
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setAlpha(255);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		ringPaint.setColor(Color.WHITE);
		textPaint = new Paint();
		textPaint.setTextSize(getTextSize());
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(TypefaceCache.getBoldTypeface());
		textPaint.setColor(
				VykeUtils.getResources().getColor(R.color.calling_progress_text_color));
		Drawable spinnerDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_spinner,
				VykeUtils.getColorById(R.color.calling_progress_bg_color));
		// mutate gives this drawable its own state, so the tint doesn't change other users of the
		// same resource.
		Drawable bitmapDrawable = spinnerDrawable.mutate();
		spinnerBitmap = toBitmap(bitmapDrawable);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// centerX and textBaselineY are filled in once, on the first draw, from the size at that
		// time; a zero value means not yet computed.
		if (centerX == 0) {
			centerX = this.size / 2;
		}
		if (textBaselineY == 0) {
			// Centers text vertically: size 100 with ascent -30 and descent 8 gives 50 - (-22 / 2)
			// = 61.
			textBaselineY = (int) (this.size / 2 -
					(textPaint.descent() + textPaint.ascent()) / 2);
		}
		// Angle from wall-clock time: 500 ms into the 2000 ms period gives 90 degrees.
		final float rotation = (System.currentTimeMillis() %
				rotationPeriodMs) / (float) rotationPeriodMs * 360f;
		matrix.reset();
		// Moves the bitmap's center to the origin, rotates about it, then moves it to the square's
		// center, so the spinner turns in place.
		matrix.postTranslate(-spinnerBitmap.getWidth() / 2, -spinnerBitmap.getHeight() / 2);
		matrix.postRotate(rotation);
		matrix.postTranslate(this.size / 2, this.size / 2);
		canvas.drawBitmap(spinnerBitmap, matrix, null);
		// Invalidating from onDraw schedules another frame, which keeps the spinner turning while
		// the view is shown.
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int measuredWidth = resolveSpecSize(widthMeasureSpec);
		final int measuredHeight = resolveSpecSize(heightMeasureSpec);
		// The view is measured as a square whose side starts from the smaller resolved dimension
		// and is then reduced by padding.
		this.size = Math.min(measuredWidth, measuredHeight);
		this.size -= getPaddingLeft();
		if (measuredWidth == this.size) {
			this.size -= getPaddingLeft() + getPaddingRight();
		} else if (measuredHeight == this.size) {
			this.size -= getPaddingTop() + getPaddingBottom();
		}
		bounds = null;
		// Inset by the stroke width so a stroked ring drawn in these bounds stays inside the
		// square.
		bounds = new RectF(strokeWidth, strokeWidth, this.size - strokeWidth,
				this.size - strokeWidth);
		setMeasuredDimension(this.size, this.size);
	}

}
