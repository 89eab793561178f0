package com.belbelio.android.widget.google.chips.b;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.belbelio.android.widget.google.chips.RecipientEntry;

/**
 * An individual drawable that contains a destination
 */
public interface DrawableChip extends ChipModel {

	/**
	 * Returns the RecipientEntry this chip represents
	 *
	 * @return the entry this chip represents
	 */
	@Override
	RecipientEntry getEntry();

	/**
	 * These redeclarations add no new behaviour. They only re-export the package-private ChipModel
	 * methods on the public interface.
	 */
	@Override
	void setText(String text);

	@Override
	long getContactId();

	@Override
	void setSelected(boolean selected);

	/**
	 * Renders this drawable on the given canvas
	 *
	 * @param canvas the canvas to render onto
	 */
	void draw(Canvas canvas);

	/**
	 * Returns the text this chip displays
	 *
	 * @return the text this chip displays
	 */
	@Override
	CharSequence getText();

	/**
	 * Returns the bounds of this drawable
	 *
	 * @return the bounds of this drawable
	 */
	Rect getBounds();

}
