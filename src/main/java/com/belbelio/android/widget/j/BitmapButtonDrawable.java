/*
 * Builds a button background whose disabled state uses a fixed resource. Every other state uses a
 * copy of the pressed bitmap, recolored with the theme's base color and overlaid with a border
 * bitmap.
 */
package com.belbelio.android.widget.j;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.util.ThemeManager;
import com.wantok.vtl.R;

public class BitmapButtonDrawable {
	private Context context;

	public BitmapButtonDrawable(Context context) {
		this.context = context;
	}

	private Drawable createBitmapDrawable() {
		Bitmap source = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bitmap_button_pressed);
		Bitmap border = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bitmap_button_border);

		Bitmap resultBitmap = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(source, 0, 0, null);
		// SRC_IN keeps the pressed bitmap's alpha but replaces every color with the theme color,
		// turning its shape into a solid tinted silhouette.
		canvas.drawColor(ThemeManager.getThemeBaseColor(), PorterDuff.Mode.SRC_IN);
		// Drawn after the tint so the border keeps its own colors; the canvas is sized to the
		// pressed bitmap, not to the border.
		canvas.drawBitmap(border, 0, 0, null);

		BitmapDrawable previewBitmap = new BitmapDrawable(
				context.getResources(), resultBitmap);
		previewBitmap.mutate(); // make unique bitmap to avoids state conflict
								// ex)disabled = enabled
		return previewBitmap;
	}

	public Drawable getStateDrawable() {
		// A StateListDrawable picks the first added entry whose states match, so the disabled
		// entry must come first. Each later call to createBitmapDrawable decodes and tints a fresh
		// bitmap, giving four separate copies.
		StateListDrawable stateDrawable = new StateListDrawable();

		stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
				context.getResources().getDrawable(R.drawable.bitmap_button));

		stateDrawable.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed }, createBitmapDrawable());

		stateDrawable.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_pressed }, createBitmapDrawable());// When
																		// used
																		// with
																		// Button
																		// view

		stateDrawable.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_pressed }, createBitmapDrawable());// When
																		// used
																		// with
																		// button
																		// without
																		// focus
																		// impl.
																		// such
																		// as
																		// imageButton

		stateDrawable.addState(new int[] { android.R.attr.state_enabled },
				createBitmapDrawable());

		return stateDrawable;
	}

}
