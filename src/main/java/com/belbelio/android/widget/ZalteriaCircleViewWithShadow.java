/*
 * Draws two concentric filled circles at the view center: an outer border circle with a blurred
 * shadow and an inner background circle. The shadow level attribute, in dp, sets the gap between
 * the two circles and, times ten, how far the outer circle's radius falls short of half the width.
 * setBGColor recolors the inner circle.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belbelio.android.StyleableIds;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class ZalteriaCircleViewWithShadow extends View {

	private Paint borderPaint;
	private Paint backgroundPaint;
	private int size = 50;
	private int shadowLevel = 1;

	public ZalteriaCircleViewWithShadow(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context, attributeSet);
	}

	public ZalteriaCircleViewWithShadow(final Context context) {
		super(context);
		init(context, null);
	}

	public void init(final Context context, final AttributeSet attributeSet) {
		if (attributeSet != null) {
			final TypedArray a = context.getTheme()
					.obtainStyledAttributes(attributeSet, StyleableIds.Styleables.circleViewWithShadow, 0, 0);
			try {
				// Index 0 of the styleable array; the default of 1 applies when the attribute is
				// absent.
				shadowLevel = a.getInteger(0, 1);
			} finally {
				a.recycle();
			}
		}
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(
				ContextCompat.getColor(context, R.color.home_profile_item_border_color));
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setAntiAlias(true);
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(
				ContextCompat.getColor(context, R.color.home_profile_item_shadow_bg_color));
		backgroundPaint.setStyle(Paint.Style.FILL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software rendering is needed for the border paint's shadow layer to appear on
			// circles, because hardware-accelerated drawing ignores shadow layers on shapes at
			// many API levels.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int strokeWidth = (int) (getWidth() * 0.1); // Shadow radius is 10% of width
		// The shadow is set on each draw, so its blur radius follows the current width.
		borderPaint.setShadowLayer(strokeWidth, 0f, 0f,
				ContextCompat.getColor(getContext(),
						R.color.home_profile_item_shadow_color));
		final float borderDistance = VykeUtils.dpToPx(shadowLevel);
		// Example: width 200, shadow level 1 at density 2 gives a 2 px gap, outer radius 100 - 20
		// = 80 and inner radius 78, leaving room for a shadow radius of 20.
		final int circleWidth = getWidth() / 2 - (int) (borderDistance * 10.f);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleWidth, borderPaint);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleWidth - borderDistance,
				backgroundPaint);
	}

	/**
	 * Replaces the inner circle's color and redraws; the border and shadow colors stay fixed.
	 */
	public void setBGColor(final int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	public void setSize(final int size) {
		this.size = size;
		invalidate();
	}

}
