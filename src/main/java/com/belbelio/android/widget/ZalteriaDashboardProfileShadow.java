/*
 * Draws a filled circle with a soft white glow around it, centred in the view. initPaints prepares
 * a transparent paint that carries only a shadow layer and a fill paint in the dark background
 * colour. onDraw paints the glow circle first, then the fill one pixel smaller on top of it.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.wantok.vtl.R;

public class ZalteriaDashboardProfileShadow extends View {

	private Paint fillPaint;
	private Paint shadowPaint;

	private int size = 50;

	public ZalteriaDashboardProfileShadow(Context context) {
		super(context);
		initPaints(context);

	}

	public ZalteriaDashboardProfileShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public void initPaints(Context context) {

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.TRANSPARENT);
		shadowPaint.setStyle(Paint.Style.FILL);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(context.getResources().getColor(R.color.dark_bg_color));
		fillPaint.setStyle(Paint.Style.FILL);
		// Shadow layers on shapes other than text need software rendering, so the view uses a
		// software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		shadowPaint.setShadowLayer(15, 0f, 0f, Color.parseColor("#66FFFFFF"));

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Leaves 15 px of width for the 15 px shadow blur; a 130 px wide view gets radius 65 - 15
		// = 50.
		int radius = (getWidth() / 2) - 15;

		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, shadowPaint);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - 1,
				fillPaint);

	}

	/**
	 * Changes only the inner fill; the glow keeps its colour.
	 */
	public void setBGColor(int color) {
		fillPaint.setColor(color);

		invalidate();
	}

	public void setSize(int size) {
		this.size = size;
		invalidate();

	}

}
