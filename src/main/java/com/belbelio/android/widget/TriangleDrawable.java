/*
 * Draws a solid triangle that fills its current bounds, and reports a fixed intrinsic size so a
 * host can size it before bounds are set. Colour, alpha and colour filter all go to one paint, and
 * each call schedules a redraw.
 */
package com.belbelio.android.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle pointing down: its base is the top edge of the bounds and its tip the middle
 * of the bottom edge. Its own size is 16 x 8 dp.
 */
public class TriangleDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final int width;
	private final int height;

	public TriangleDrawable() {
		paint.setStyle(Paint.Style.FILL);
		// Uses the system display density, not a context's, and the int cast truncates; for
		// example, density 1.5 gives 24 x 12 px and 2.625 gives 42 x 21.
		float density = Resources.getSystem().getDisplayMetrics().density;
		width = (int) (16 * density);
		height = (int) (8 * density);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The path is rebuilt from the bounds on every draw, so a change of bounds needs no
		// separate handling.
		path.reset();
		path.moveTo(bounds.left, bounds.top);
		path.lineTo(bounds.right, bounds.top);
		// exactCenterX keeps a fractional centre, so bounds from 0 to 15 put the tip at 7.5.
		path.lineTo(bounds.exactCenterX(), bounds.bottom);
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because everything outside the triangle is left undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
