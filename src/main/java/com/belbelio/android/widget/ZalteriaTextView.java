/*
 * A TextView base that passes its initial typeface style to TypefaceCache from every constructor.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbelio.android.util.TypefaceCache;

public class ZalteriaTextView extends TextView {

	public ZalteriaTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyTypefaceStyle();
	}

	public ZalteriaTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyTypefaceStyle();

	}

	public ZalteriaTextView(final Context context) {
		super(context);
		applyTypefaceStyle();
		
	}

	private void applyTypefaceStyle() {
		// Stays -1 when there is no typeface to read, because the catch leaves it unchanged.
		int style = -1;
		try {
			style = getTypeface().getStyle();
		} catch (java.lang.NullPointerException ignored) {
		}

		TypefaceCache.applyTypeface(this, style);
	}
}
