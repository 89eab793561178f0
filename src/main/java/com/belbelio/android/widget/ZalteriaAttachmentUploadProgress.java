/*
 * A horizontal progress bar: a light grey background rectangle with a theme-colored rectangle
 * drawn over it from the left, its width in proportion to the percentage last set through
 * setPercentageValue.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class ZalteriaAttachmentUploadProgress extends View {

	private int percentage = 0;
	private int maxPercentage = 100;

	// paints
	private Paint backgroundPaint;
	private Paint progressPaint;

	public ZalteriaAttachmentUploadProgress(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public ZalteriaAttachmentUploadProgress(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public ZalteriaAttachmentUploadProgress(final Context context) {
		super(context, null);
		initPaints(context);
	}

	private void initPaints(final Context context) {

		// background
		backgroundPaint = new Paint();
		backgroundPaint.setColor(
				VykeUtils.getResources().getColor(R.color.light_grey));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		// progress
		progressPaint = new Paint();
		progressPaint.setColor(ThemeManager.getThemeBaseColor());
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		// Width per percent times the percentage: width 200 at 35 gives 70 pixels; the value isn't
		// clamped, so values above 100 give a width past the view.
		final float progressBarWidth = ((float) width / maxPercentage) * percentage;
		// The background stops 2 pixels short of the bottom, while the progress fill below uses
		// the full height, so the fill reaches 2 pixels lower.
		canvas.drawRect(0, 0, width, height - 2, backgroundPaint);
		canvas.drawRect(0, 0, progressBarWidth, height, progressPaint);
	}

	public void setPercentageValue(final int value) {
		percentage = value;
		invalidate();
	}

}
