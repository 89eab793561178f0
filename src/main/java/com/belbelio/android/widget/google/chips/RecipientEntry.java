/*
 * Holds one recipient destination, such as an email address or phone number, together with
 * optional contact data, and is built only through its static factories, each of which fills the
 * single private constructor with a fixed pattern of placeholder ids. Entries made from raw text
 * get placeholder contact and data ids and a null directory. The contact-backed factories carry
 * real ids, a lookup key and a photo URI, and choose between the contact's name and the
 * destination through chooseDisplayName. The photo bytes are the only field filled in after
 * construction, and the entry's monitor guards them.
 */
package com.belbelio.android.widget.google.chips;

import android.net.Uri;
import android.provider.ContactsContract;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

/**
 * A single entry to store a destination.
 */
public class RecipientEntry {
	
	public static final int TYPE_PLAIN = 0;
	public static final int TYPE_OTHER = 1;

	/**
	 * NO_ID and NO_DIRECTORY_ID share the value -1, so only NO_DATA_ID (-2) tells an entry from
	 * fromContact apart from one made from a raw address or number.
	 */
	static final int NO_ID = -1;
	static final int NO_DATA_ID = -2;
	static final int NO_DIRECTORY_ID = -1;

	private final boolean photoRequested;
	private final int entryType;
	private final String displayName;
	private final String destination;
	private final int destinationType;
	private final String destinationLabel;
	private final Uri photoThumbnailUri;
	/**
	 * Starts null and is set later through setPhotoBytes; both accessors are synchronized, so a
	 * value stored on one thread is seen by a reader on another.
	 */
	private byte[] photoBytes;
	private boolean firstLevel;
	private boolean isValid;

	private final long contactId;
	private final long dataId;
	private final String lookupKey;

	private final Long directoryId;

	/**
	 * Parses the text as RFC 822 and keeps only the first token's bare address as both display
	 * name and destination, so text with a name and an address in angle brackets keeps just the
	 * bracketed part. Contact and data ids become NO_ID and the directory becomes null.
	 */
	public static RecipientEntry fromAddress(final String address, final boolean isValid) {
		final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);

		// "tokens" may be empty; fall back to the raw address then.
		if(tokens.length > 0) {
			final String aDestination = tokens[0].getAddress();
			return new RecipientEntry(TYPE_PLAIN, aDestination, aDestination, -1, null, NO_ID,
					null, NO_ID, null, true, isValid, null);
		} else {
			return new RecipientEntry(TYPE_PLAIN, address, address, -1, null, NO_ID, null,
					NO_ID, null, true, isValid, null);
		}
	}

	public static RecipientEntry fromPhoneNumber(final String phoneNumber, final boolean isValid) {
		return new RecipientEntry(TYPE_PLAIN, phoneNumber, phoneNumber, -1, null, NO_ID, null,
				NO_ID, null, true, isValid, null);
	}

	/**
	 * Here the display name is the only value kept apart from the destination; the data id is
	 * NO_DATA_ID rather than NO_ID, and the directory id stays null.
	 */
	public static RecipientEntry fromContact(final String displayName, final String destination, final boolean isValid, final long contactId) {
		return new RecipientEntry(TYPE_PLAIN, displayName, destination, -1, null, contactId,
				null, NO_DATA_ID, null, true, isValid, null);
	}

	/**
	 * This is the one factory that yields an entry that is not first level; a null photo string
	 * gives a null URI instead of being parsed.
	 */
	public static RecipientEntry createSecondLevel(final String displayName, final int displayNameSource, final String destination,
			final int destinationType, final String destinationLabel, final long contactId, final Long directoryId,
			final long dataId, final String photoThumbnailUri, final boolean isGoodDestination, final String lookupKey) {
		return new RecipientEntry(TYPE_PLAIN, chooseDisplayName(displayNameSource, displayName, destination), destination,
				destinationType, destinationLabel, contactId, directoryId, dataId,
				photoThumbnailUri == null ? null : Uri.parse(photoThumbnailUri),
						false, isGoodDestination, lookupKey);
	}

	public static RecipientEntry createFirstLevelWithUri(final String displayName, final int displayNameSource, final String destination,
			final int destinationType, final String destinationLabel, final long contactId,
			final Long directoryId, final long dataId, final Uri photoThumbnailUri, final boolean isValid, final String lookupKey) {
		return new RecipientEntry(TYPE_PLAIN, chooseDisplayName(displayNameSource, displayName, destination), destination, destinationType,
				destinationLabel, contactId, directoryId, dataId, photoThumbnailUri, true,
				isValid, lookupKey);
	}

	public static RecipientEntry createFirstLevel(final String displayName, final int displayNameSource, final String destination, final int destinationType,
			final String destinationLabel, final long contactId, final Long directoryId, final long dataId, final String photoThumbnailUri,
			final boolean isValid, final String lookupKey) {
		return new RecipientEntry(TYPE_PLAIN, chooseDisplayName(displayNameSource, displayName, destination), destination,
				destinationType, destinationLabel, contactId, directoryId, dataId,
				photoThumbnailUri == null ? null : Uri.parse(photoThumbnailUri),
						true, isValid, lookupKey);
	}

	/**
	 * photoBytes starts null and photoRequested starts false for every entry, whichever factory
	 * built it.
	 */
	private RecipientEntry(final int entryType, final String displayName, final String destination, final int destinationType, final String destinationLabel,
			final long contactId, final Long directoryId, final long dataId, final Uri photoThumbnailUri, final boolean isFirstLevel, final boolean isValid, final String lookupKey) {
		this.entryType = entryType;
		firstLevel = isFirstLevel;
		this.displayName = displayName;
		this.destination = destination;
		this.destinationType = destinationType;
		this.destinationLabel = destinationLabel;
		this.contactId = contactId;
		this.directoryId = directoryId;
		this.dataId = dataId;
		this.photoBytes = null;
		this.photoThumbnailUri = photoThumbnailUri;
		photoRequested = false;
		this.isValid = isValid;
		this.lookupKey = lookupKey;
	}

	public long getContactId() {
		return contactId;
	}

	public long getDataId() {
		return dataId;
	}

	public String getDestination() {
		return destination;
	}

	public String getDestinationLabel() {
		return destinationLabel;
	}

	public int getDestinationType() {
		return destinationType;
	}

	public Long getDirectoryId() {
		return directoryId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getEntryType() {
		return entryType;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public synchronized byte[] getPhotoBytes() {
		return photoBytes;
	}

	public Uri getPhotoThumbnailUri() {
		return photoThumbnailUri;
	}

	public boolean isFirstLevel() {
		return firstLevel;
	}

	public boolean isPlain() {
		return entryType == TYPE_PLAIN;
	}

	@Override
	public String toString() {
		return displayName + " <" + destination + ">, isValid=" + isValid;
	}

	public boolean isPhotoRequested() {
		return photoRequested;
	}

	public boolean isValid() {
		return isValid;
	}

	public synchronized void setPhotoBytes(final byte[] photoBytes) {
		this.photoBytes = photoBytes;
	}

	/**
	 * Returns true if the id is one of the placeholder values NO_ID or NO_DATA_ID.
	 */
	public static boolean isUnsetId(final long id) {
		// Entries from fromAddress, fromPhoneNumber and fromContact all report an unset data id
		// here, since they carry NO_ID or NO_DATA_ID.
		return (id == NO_ID || id == NO_DATA_ID);
	}

	/**
	 * Any name source at or below PHONE in the contacts provider's ordering shows the destination
	 * instead. That covers undefined, email-derived and phone-derived names, while sources such as
	 * a structured name keep the given name. For example, a source equal to EMAIL returns the
	 * destination string.
	 */
	private static String chooseDisplayName(final int displayNameSource, final String displayName, final String destination) {
		if(displayNameSource <= ContactsContract.DisplayNameSources.PHONE) {
			return destination;
		} else {
			return displayName;
		}
	}
}
