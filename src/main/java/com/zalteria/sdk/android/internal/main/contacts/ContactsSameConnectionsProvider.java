/*
 * Filters address book contacts down to those whose ids are in the same-reseller set and returns
 * them as a MatrixCursor of id, display name and lookup key. It also answers single id and phone
 * number checks against the same cached sets. The sets load lazily when first needed, and
 * updateCache replaces them wholesale by swapping both references.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

import java.util.HashSet;

/**
 * Same-reseller contact ids and numbers are kept in static sets loaded from ZalteriaConnectionDAO.
 */
public class ContactsSameConnectionsProvider {

    private static volatile HashSet<Long> mSameConnectionPeopleIds = new HashSet<Long>();
    private static volatile HashSet<String> mSameConnectionPhoneNumbers = new HashSet<String>();

    /**
     * Loads only when the id set is null or empty. Once that set holds entries it is never
     * reloaded here. An empty result from the DAO makes every later check query it again.
     */
    private static void checkForUpdate() {
        if (mSameConnectionPeopleIds != null && mSameConnectionPeopleIds.isEmpty() == false) {
            return;
        }

        updateCache();
    }
    
    public static Cursor getSameConnectionsCursor() {
        MatrixCursor matrixCursor = new SameContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        Cursor toReturn = ZKAddressBookAccessor.getContactAccessor().getAllContacts();
        if (toReturn == null)
            return matrixCursor;

        if (toReturn.getCount() == 0) {
            toReturn.close();
            return matrixCursor;
        }
        if (toReturn.moveToFirst()) {
            // Loading waits until the source has at least one row, so an empty address book never
            // touches the DAO.
            checkForUpdate();
            ContactsManager contactsManager = ZalteriaSDK.getContactsManager();
            // A local copy of the reference keeps the whole loop on one set even if updateCache
            // swaps it meanwhile.
            HashSet<Long> tempSameConnectionPeopleIds = mSameConnectionPeopleIds;
            do {
                Contact readContactFromCursor = contactsManager.readContactFromCursor(toReturn);
                if (tempSameConnectionPeopleIds.contains(readContactFromCursor.getContactId())) {
                    matrixCursor.addRow(new Object[] { readContactFromCursor.getContactId(), readContactFromCursor.getDisplayName(), readContactFromCursor.getLookupKey() });
                }
            } while (toReturn.moveToNext());
        }
        toReturn.close();
        return matrixCursor;
    }

    public static boolean isSameResellerContactId(long contactId) {
        checkForUpdate();
        return mSameConnectionPeopleIds.contains(contactId);
    }

    /**
     * A single leading plus is stripped before lookup, so "+123" is checked as "123". The reload
     * decision still looks only at the id set.
     */
    public static boolean isSameResellerNumbers(String phoneNumber) {
        if (phoneNumber == null)
            return false;

        String phoneNum = phoneNumber;
        if (phoneNumber.startsWith("+")) {
            phoneNum = phoneNumber.substring(1);
        }

        checkForUpdate();
        boolean contains = mSameConnectionPhoneNumbers.contains(phoneNum);
        return contains;
    }

    /**
     * Replaces both sets with those read from ZalteriaConnectionDAO; this is the only way to
     * refresh them once the id set is non-empty.
     */
    public static void updateCache() {
        ZalteriaConnectionDAO instance = ZalteriaConnectionDAO.getInstance();
        mSameConnectionPeopleIds = instance.getAllSameResellerContactId();
        mSameConnectionPhoneNumbers = instance.getAllSameResellerPhoneNumbers();
    }

    /**
     * Same filtering as the no-argument version, but rows come from the address book query for the
     * constraint.
     */
    public static Cursor getSameConnectionsCursor(String constraint) {
        MatrixCursor matrixCursor = new SameContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        Cursor toReturn = ZKAddressBookAccessor.getContactsCursorByConstraint(constraint);

        if (toReturn == null)
            return matrixCursor;

        if (toReturn.getCount() == 0) {
            toReturn.close();
            return matrixCursor;
        }
        if (toReturn.moveToFirst()) {
            checkForUpdate();
            ContactsManager contactsManager = ZalteriaSDK.getContactsManager();
            HashSet<Long> tempSameConnectionPeopleIds = mSameConnectionPeopleIds;
            do {
                Contact readContactFromCursor = contactsManager.readContactFromCursor(toReturn);
                if (tempSameConnectionPeopleIds.contains(readContactFromCursor.getContactId())) {
                    matrixCursor.addRow(new Object[] { readContactFromCursor.getContactId(), readContactFromCursor.getDisplayName(), readContactFromCursor.getLookupKey() });
                }
            } while (toReturn.moveToNext());
        }
        toReturn.close();
        return matrixCursor;
    }

    private static class SameContactsMatrixCursor extends MatrixCursor {

        public SameContactsMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
