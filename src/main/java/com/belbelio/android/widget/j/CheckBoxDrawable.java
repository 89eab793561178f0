/*
 * Builds a checkbox state list whose unchecked look is a fixed resource. The checked look is the
 * checkbox_on bitmap, recolored either with a dedicated tick color or with the theme base color,
 * as chosen by a boolean resource.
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

import androidx.core.content.ContextCompat;

import com.belbelio.android.util.ThemeManager;
import com.wantok.vtl.R;

public class CheckBoxDrawable {
	private Context context;

	public CheckBoxDrawable(Context context) {
		this.context = context;
	}

	private Drawable createCheckedDrawable() {
		Bitmap onBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.checkbox_on);
		Bitmap resultBitmap = Bitmap.createBitmap(onBmp.getWidth(),
				onBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(onBmp, 0, 0, null);

		// SRC_IN replaces the color of every visible pixel of the on bitmap while keeping its
		// alpha, so only the mark's shape survives.
		if (context.getResources().getBoolean(
				R.bool.COMMON_is_different_color_button)) {
			canvas.drawColor(ContextCompat.getColor(context,R.color.tick_color_button_color),
					PorterDuff.Mode.SRC_IN);
		} else {
			canvas.drawColor(ThemeManager.getThemeBaseColor(), PorterDuff.Mode.SRC_IN);
		}

		BitmapDrawable previewBitmap = new BitmapDrawable(
				context.getResources(), resultBitmap);
		previewBitmap.mutate(); // make unique bitmap to avoids state conflict
								// ex)disabled = enabled
		return previewBitmap;
	}

	public Drawable getStateDrawable() {
		StateListDrawable stateDrawable = new StateListDrawable();
		// Entries are tried in order; when the checked state is absent, the off resource is used.
		stateDrawable.addState(new int[] { -android.R.attr.state_checked },
				context.getResources().getDrawable(R.drawable.checkbox_off));
		stateDrawable.addState(new int[] { android.R.attr.state_checked },
				createCheckedDrawable());
		// The empty state set matches any state and serves as a last fallback after the checked
		// and unchecked entries.
		stateDrawable.addState(new int[] {}, context.getResources()
				.getDrawable(R.drawable.checkbox_off));
		return stateDrawable;
	}

}
