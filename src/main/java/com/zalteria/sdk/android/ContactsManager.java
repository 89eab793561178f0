/*
 * Contract for address-book access: cursor queries over contacts, conversion of cursor rows into
 * Contact objects, phone-number lookups, avatars and thumbnails, and change callbacks. Several
 * lookups come in a blocking form and a form that reports through a ResultCallback or
 * ListCallback. Contacts read through readContactFromCursor come from cursors returned by the
 * query methods. ContactChangedCallback and CallEventListener objects are the registered receivers
 * for contact and avatar changes.
 */
package com.zalteria.sdk.android;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalteria.sdk.android.Callbacks.ListCallback;
import com.zalteria.sdk.android.Callbacks.ResultCallback;

import java.util.List;

public interface ContactsManager
{
	/**
	 * Registration and unregistration take the callback object itself, so pass the same instance
	 * to both.
	 */
	public void registerContactChangedCallback(ContactChangedCallback contactChangedCallback);

	public void unregisterContactChangedCallback(ContactChangedCallback contactChangedCallback);

	public Cursor queryAllFreeContacts();

	/***
	 * 
	 * @return All contacts available in Address Book
	 */
	public Cursor queryContacts();

	public Cursor queryFavoriteContacts();

	/***
	 * 
	 * @param contactFilter
	 *            - which contacts to include
	 */
	public Cursor queryContacts(ContactFilter contactFilter);

	public Cursor queryContactsMatchingName(String name);

	public Cursor queryContactsMatchingName(ContactFilter contactFields, String name);

	/**
	 * Background counterpart of queryContactsMatchingName(String), delivering the Cursor through
	 * the callback instead of returning it.
	 */
	public void queryContactsMatchingNameInBackground(String name, ResultCallback<Cursor> resultCallback);

	public Contact readContactFromCursor(Cursor cursor);

	public Contact readContactByContactId(long contactId);

	public List<ContactIdentifier> readIdentifiersOfContact(Contact contact);

	public List<Contact> getContactsMatchingPhoneNumber(String number);

	public void getContactsMatchingPhoneNumberInBackground(String number, ListCallback<Contact> callback);

	public boolean isZalteriaContact(String phoneNumber);

	public void forceSyncContact();

	/**
	 * The String overload returns a value directly, while the overload taking a ResultCallback
	 * delivers a Bitmap.
	 */
	public String getContactAvatar(final Contact contact);

	/***
	 * 
	 * @param contact
	 * @param resultCallback
	 *            - Avatar
	 */
	public void getContactAvatar(final Contact contact, final ResultCallback<Bitmap> resultCallback);

	public String getContactThumbnail(final Contact contact);

	/***
	 * 
	 * @param resultCallback
	 *            - Avatar Thumbnail
	 */
	public void getContactThumbnail(final Contact contact, final ResultCallback<Bitmap> resultCallback);

	public String getCountryFromNormalizedPhoneNumber(String number);

	/**
	 * onContactsChanged takes no arguments, so a receiver learns only that something changed and
	 * has to query again to see what.
	 */
	public interface ContactChangedCallback {
		public void onContactsChanged();
	}

	public void registerAvatarUpdateListener(CallEventListener listener);

	public void unregisterAvatarUpdateListener(CallEventListener listener);

	/***
	 * All - all contacts present in device
	 * 
	 * ZKUser - contacts present in Zalteria
	 * 
	 * NonZKUser - contacts not present in Zalteria
	 */
	public enum ContactFilter {
		All,
		ZKUser,
		NonZKUser,

		/**
		 * Deprecated member kept in the filter; new code should use one of the other three values.
		 */
		@Deprecated
		ZKSameReseller;
	}

}
