package com.zalteria.sdk.android.internal.main.legacy.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Read access to the phone address book. Every contact cursor returned here has the columns of
 * PROJECTION_CONTACTS_SUMMARY in that order, which readContactFromCursor reads by position.
 */
public abstract class ContactAccessor {

    /**
     * Contact id, display name and lookup key, at positions 0, 1 and 2.
     */
    public static final String[] PROJECTION_CONTACTS_SUMMARY = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    public abstract Cursor getAllContacts();

    public abstract Cursor getContactsByConstraint(String constraint);

    public abstract Cursor getFavoriteContacts();

    /**
     * @return a one-row cursor, or null when the contact has no phone numbers
     */
    public abstract Cursor getContact(long contactId);

    /**
     * @return the id of the first contact holding the number, or -1 if there is none
     */
    public abstract long getContactIdFromNumber(String number);
}
