package com.belbelio.android.widget.google.chips.b;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.belbelio.android.widget.google.chips.RecipientEntry;

/**
 * The basic ImageSpan implementation of a chip
 */
public class RecipientChipSpan extends ImageSpan implements DrawableChip {

	/**
	 * All chip state lives in this delegate. The span itself adds only the drawable.
	 */
	private final BaseChip chip;

	/**
	 * Creates a new chip based on the input
	 *
	 * @param drawable the drawable to render the chip
	 * @param entry the entry associated with this chip
	 */
	public RecipientChipSpan(final Drawable drawable, final RecipientEntry entry) {
		// An alignment of 0 is ImageSpan.ALIGN_BOTTOM.
		this(drawable, entry, 0);
	}

	/**
	 * Creates a new chip based on the input with the specified alignment
	 *
	 * @param drawable the drawable to render the chip
	 * @param entry the entry associated with this chip
	 * @param verticalAlignment the vertical alignment passed to the ImageSpan
	 */
	public RecipientChipSpan(final Drawable drawable, final RecipientEntry entry, final int verticalAlignment) {
		super(drawable, verticalAlignment);
		chip = new BaseChip(entry);
	}


	@Override
	public RecipientEntry getEntry() {
		return chip.getEntry();
	}

	@Override
	public CharSequence getDisplayName() {
		return chip.getDisplayName();
	}

	@Override
	public String getDestination() {
		return chip.getDestination();
	}

	@Override
	public long getDataId() {
		return chip.getDataId();
	}

	@Override
	public Long getDirectoryId() {
		return chip.getDirectoryId();
	}

	@Override
	public long getContactId() {
		return chip.getContactId();
	}

	@Override
	public void setText(final String text) {
		chip.setText(text);
	}

	@Override
	public CharSequence getText() {
		return chip.getText();
	}

	@Override
	public CharSequence getValue() {
		return chip.getValue();
	}

	@Override
	public void setSelected(final boolean selected) {
		chip.setSelected(selected);
	}

	@Override
	public boolean isSelected() {
		return chip.isSelected();
	}

	/**
	 * Draws at the drawable's own bounds. This is separate from ImageSpan's text-layout draw
	 * overload, which positions the image itself.
	 */
	@Override
	public void draw(final Canvas canvas) {
		getDrawable().draw(canvas);
	}

	@Override
	public Rect getBounds() {
		return getDrawable().getBounds();
	}

	@Override
	public String toString() {
		return chip.toString();
	}
}
