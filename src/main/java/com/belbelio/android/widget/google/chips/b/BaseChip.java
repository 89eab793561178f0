/*
 * Copies the identifying fields of a RecipientEntry into a chip model at construction and adds the
 * mutable text and selection state that the span wrappers delegate to.
 */
package com.belbelio.android.widget.google.chips.b;

import android.text.TextUtils;

import com.belbelio.android.widget.google.chips.RecipientEntry;

/**
 * A basic implementation of the methods needed by ChipModel
 */
class BaseChip implements ChipModel {
	private final RecipientEntry entry;
	
	private boolean selected = false;
	private CharSequence text;
	/**
	 * The entry's destination, trimmed once at construction; the entry must therefore have a
	 * non-null destination.
	 */
	private final CharSequence value;
	private final CharSequence displayName;
	/**
	 * Filled from the entry's lookup key, not from its destination string, which is kept in value.
	 */
	private final String destination;
	private final Long directoryId;
	private final long dataId;
	private final long contactId;

	/**
	 * Creates a new chip model tied to the given entry
	 *
	 * @param entry the entry associated with the chip
	 */
	public BaseChip(final RecipientEntry entry) {
		displayName = entry.getDisplayName();
		value = entry.getDestination().trim();
		contactId = entry.getContactId();
		directoryId = entry.getDirectoryId();
		destination = entry.getLookupKey();
		dataId = entry.getDataId();
		this.entry = entry;
	}

	@Override
	public RecipientEntry getEntry() {
		return entry;
	}

	@Override
	public void setText(final String text) {
		// Null or empty text is stored unchanged so that getText falls back to the destination.
		// Anything else is trimmed, so text made only of spaces becomes empty and also falls back.
		if(TextUtils.isEmpty(text)) {
			this.text = text;
		} else {
			this.text = text.trim();
		}
	}

	@Override
	public CharSequence getDisplayName() {
		return displayName;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public long getDataId() {
		return dataId;
	}

	@Override
	public Long getDirectoryId() {
		return directoryId;
	}

	@Override
	public long getContactId() {
		return contactId;
	}

	@Override
	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	@Override
	public CharSequence getText() {
		if(!TextUtils.isEmpty(text)) {
			return text;
		}
		// Returned untrimmed, unlike value.
		return entry.getDestination();
	}

	@Override
	public CharSequence getValue() {
		return value;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		return displayName + " <" + value + ">";
	}
}
