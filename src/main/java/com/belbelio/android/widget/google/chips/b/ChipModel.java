package com.belbelio.android.widget.google.chips.b;

import com.belbelio.android.widget.google.chips.RecipientEntry;

/**
 * Package-private contract shared by BaseChip and, through DrawableChip, RecipientChipSpan.
 * Outside the package, chips are reached only as DrawableChip.
 */
interface ChipModel {

	RecipientEntry getEntry();

	/**
	 * The display name comes from the entry. getText and getValue derive from its destination.
	 */
	CharSequence getDisplayName();
	String getDestination();
	long getDataId();
	Long getDirectoryId();

	long getContactId();

	/**
	 * Sets the passed in text as the displayed text for this chip entry
	 *
	 * @param text The display text for this chip
	 */
	void setText(String text);

	/**
	 * Returns the text this chip displays
	 *
	 * @return The text which appears in this chip
	 */
	CharSequence getText();

	/**
	 * Returns the value represented by this chip entry
	 *
	 * @return The value in this chip
	 */
	CharSequence getValue();

	/**
	 * Sets whether or not this chip is currently selected.
	 *
	 * @param selected True if this chip should be selected false otherwise.
	 */
	void setSelected(boolean selected);

	/**
	 * Returns if the current chip is selected
	 *
	 * @return True if the chip is selected, false otherwise
	 */
	boolean isSelected();

}
