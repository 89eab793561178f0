/*
 * An EditText that, on every constructor path, passes itself and the style of its current
 * typeface, or the normal style when none is set, to TypefaceCache.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belbelio.android.util.TypefaceCache;

public class ZalteriaEditText extends EditText {

	public ZalteriaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypefaceStyle();
	}

	public ZalteriaEditText(Context context) {
		super(context);
		applyTypefaceStyle();
	}
	
	public ZalteriaEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypefaceStyle();
	}

	private void applyTypefaceStyle() {
		int typefaceStyle = 0;
		try {
			typefaceStyle = getTypeface().getStyle();
		} catch (final NullPointerException e) {
			// no typeface set yet; keep the normal style
		}
		TypefaceCache.applyTypeface(this, typefaceStyle);
	}
}
