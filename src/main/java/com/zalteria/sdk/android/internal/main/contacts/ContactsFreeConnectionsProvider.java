/*
 * With an empty or null constraint every address book contact is read; otherwise only contacts
 * matching the constraint are read. Each row is turned into a Contact through ContactsManager.
 * Kept contacts are copied as id, display name and lookup key into a MatrixCursor with the contact
 * summary projection. The result is never null: a missing or empty source yields an empty cursor,
 * and the caller owns the returned cursor.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

/**
 * Builds an in-memory cursor of address book contacts, filtered by whether each one is a Zalteria
 * user.
 */
public class ContactsFreeConnectionsProvider {

    private static final String TAG = "ContactsFreeConnectionsProvider";
    private static final boolean DBG = false;

    /**
     * Passes a null constraint, so every contact is considered.
     */
    public static Cursor getZarrkConnectionsCursor(boolean showOnlyFreeUser) {
        return getZarrkConnectionsCursor(showOnlyFreeUser, null);
    }
    
    public static Cursor getZarrkConnectionsCursor(boolean showOnlyFreeUser, String constraint) {
        MatrixCursor matrixCursor = new FreeContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        Cursor toReturn = null;
        
        if (TextUtils.isEmpty(constraint)) {
            toReturn = ZKAddressBookAccessor.getContactAccessor().getAllContacts();
        } else {
            toReturn = ZKAddressBookAccessor.getContactAccessor().getContactsByConstraint(constraint);
        }

        if (toReturn == null)
            return matrixCursor;

        // The source cursor is closed on every path where it exists, including this early return.
        if (toReturn.getCount() == 0) {
            toReturn.close();
            return matrixCursor;
        }
        if (toReturn.moveToFirst()) {
            ContactsManager contactsManager = ZalteriaSDK.getContactsManager();
            do {
                Contact readContactFromCursor = contactsManager.readContactFromCursor(toReturn);
                // true keeps only Zalteria users and false keeps only non-Zalteria users, so no single
                // call returns both.
                boolean isValidFreeUser = (showOnlyFreeUser == readContactFromCursor.isZalteriaUser());
                if (isValidFreeUser) {
                    // addRow needs exactly one value per column, so these three values must line
                    // up with the summary projection's columns.
                    matrixCursor.addRow(new Object[] { readContactFromCursor.getContactId(), readContactFromCursor.getDisplayName(), readContactFromCursor.getLookupKey() });
                }
            } while (toReturn.moveToNext());
        }
        toReturn.close();
        return matrixCursor;
    }

    private static class FreeContactsMatrixCursor extends MatrixCursor {

        public FreeContactsMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
