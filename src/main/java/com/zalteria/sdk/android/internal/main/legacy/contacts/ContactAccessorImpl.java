/*
 * The four cursor queries go straight to static SimulatedContactsProvider methods, while the
 * number lookup asks the platform PhoneLookup provider itself, so the context is needed only for
 * that lookup.
 */
package com.zalteria.sdk.android.internal.main.legacy.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.main.contacts.SimulatedContactsProvider;

/**
 * Builds contact cursors from the phone table through SimulatedContactsProvider, so only contacts
 * with at least one number are listed, one row per contact.
 */
public class ContactAccessorImpl extends ContactAccessor {

    /**
     * Used only by getContactIdFromNumber, for the permission check and the content resolver.
     */
    private final Context mContext;

    public ContactAccessorImpl(Context context) {
        mContext = context;
    }

    @Override
    public Cursor getAllContacts() {
        return SimulatedContactsProvider.getAllContacts();
    }

    @Override
    public Cursor getContactsByConstraint(String constraint) {
        return SimulatedContactsProvider.getContactsByConstraint(constraint);
    }

    @Override
    public Cursor getFavoriteContacts() {
        return SimulatedContactsProvider.getFavoriteContacts();
    }

    @Override
    public Cursor getContact(long contactId) {
        return SimulatedContactsProvider.getContact(contactId);
    }

    /**
     * Uses PhoneLookup, so the provider's own number matching decides, whatever the stored format.
     */
    @Override
    public long getContactIdFromNumber(String number) {
        // An empty number and a missing read permission both give -1, the same as "not found";
        // checking the permission first keeps the query from throwing SecurityException.
        if (TextUtils.isEmpty(number) || !PermissionHelper.hasContactReadPermission(mContext)) {
            return -1;
        }
        // The number is encoded so characters such as '+' or '#' stay inside the one path segment
        // of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        // The resolver returns null when the provider cannot be reached.
        if (cursor == null) {
            return -1;
        }
        try {
            // Several contacts can hold the same number; only the first row counts, and column 0
            // is the single projected _ID.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
