/*
 * A ZalteriaTextView that paints its own single string centered in the view with a fixed bold
 * paint, separate from the TextView text, which setup clears. setValue stores the string and
 * requests a redraw, and onDraw paints it over the normal TextView drawing.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class ZalteriaAlphaTextView extends ZalteriaTextView {

	private View mOverlayView;
	private Paint paint;
	private String text;

	public ZalteriaAlphaTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setupPaint(context);
	}

	private void setupPaint(final Context context) {
		paint = new Paint();
		paint.setColor(
				VykeUtils.getResources().getColor(R.color.CONTACT_GRIP_ALPHA_text_color));
		paint.setAntiAlias(true);
		// The size is given in sp and converted to pixels, so it scales with the user's font-size
		// setting.
		paint.setTextSize(VykeUtils.spToPx(22));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(TypefaceCache.getBoldTypeface());
		paint.setFakeBoldText(false);
		// Clears the TextView text so only the value painted in onDraw is visible.
		setText("");
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth(), h = getHeight();
		if (!TextUtils.isEmpty(text)) {
			final Rect mTextBounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), mTextBounds);
			final float textX = w * 0.5f;
			// Adds half the glyph-bounds height to half the view height to center the glyphs
			// vertically; h 100 with bounds height 20 puts the baseline at 60.
			final float textY = (h + mTextBounds.height()) * 0.5f;
			canvas.drawText(text, textX, textY, paint);
		}
	}

	public void setValue(final String txt) {
		text = txt;
		invalidate();
	}

	public ZalteriaAlphaTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setupPaint(context);
	}

	public ZalteriaAlphaTextView(final Context context) {
		super(context, null);
		setupPaint(context);
	}

}
