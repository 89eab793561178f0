package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.AddressbookContact;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access object for the address book contacts table.
 */
public class AddressBookContactsDAO {
    private static final String TAG = AddressBookContactsDAO.class.getSimpleName();
    private static final boolean DBG = false;
    private static AddressBookContactsDAO mInstance;
    private static final String TABLE_ADDRESSBOOK_CONTACTS = "addressbook_contacts_v2";

    private static final String FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID = "contact_id";
    private static final String FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER = "phonenumber";
    /**
     * User id to indicate to which user id this phone number belongs to.
     */
    public static final String FIELD_USER_ID = "user_id";

    /**
     * The order of this array sets the column positions in query results. FIELD_USER_ID_INDEX (2)
     * must stay equal to the position of FIELD_USER_ID here.
     */
    private static final String[] PROJECTION_ADDRESSBOOK_CONTACTS_ALL = {FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID,
            FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER,
            FIELD_USER_ID
    };

    /**
     * Static constant integer to know the index location of the user id inside all projection fields.
     */
    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * The UNIQUE constraint lets the same contact id and number pair be stored once per user. A
     * repeat insert of that triple throws, and the insert loop below catches it.
     */
    private static final String QUERY_ADDRESS_CONTACTS_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ADDRESSBOOK_CONTACTS + " (" + FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID
                    + " INTEGER," + FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER + " VARCHAR," + FIELD_USER_ID
                    + " INTEGER, UNIQUE(" + FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID + ","
                    + FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER + "," + FIELD_USER_ID + ")" + ");";

    /**
     * Migration to support user id for old version.
     *
     * @param db {@link SQLiteDatabase} object of the current migration
     */
    public static void addUserId(SQLiteDatabase db) {
        try {
            // ADD fails when the column already exists, and that error is swallowed, so this
            // migration can run more than once. Rows that existed before it keep NULL in user_id,
            // so they match none of the user-filtered queries in this class.
            db.execSQL("ALTER TABLE " + TABLE_ADDRESSBOOK_CONTACTS + " ADD " + FIELD_USER_ID + " INTEGER");
        } catch (SQLiteException ignore) {
            /* ignored, e.g. when the column already exists */
        }
    }

    /**
     * Returns the DDL for creating the address book contacts table.
     *
     * @return string
     */
    public static String getCreateTableString() {
        return QUERY_ADDRESS_CONTACTS_CREATE;
    }

    private AddressBookContactsDAO() {
    }

    /**
     * Returns a single instance of {@link AddressBookContactsDAO}.
     */
    public static AddressBookContactsDAO getInstance() {
        // The instance is created on first use. The second check inside the lock stops two threads
        // that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (AddressBookContactsDAO.class) {
                if (mInstance == null) {
                    mInstance = new AddressBookContactsDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * API to delete a single contact by contact ID.
     *
     * @param contactId
     *            to remove.
     * @return int to indicate success or failure by count of elements removed or not.
     */
    public int deleteContact(long contactId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        // -1 from getActiveUserId means there is no active user. Nothing is deleted, and -1 is
        // returned so callers can tell this apart from a count of 0.
        if (userId == -1) {
            return -1;
        }
        String whereClause =
                FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID + "=?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(contactId), String.valueOf(userId)};
        return ZKSDKDataManager.getInstance().getDatabase().delete(TABLE_ADDRESSBOOK_CONTACTS, whereClause, whereArgs);
    }

    /**
     * API to remove all address book records of the active user from the database.
     *
     * @return int to indicate success or failure by count of elements removed or not.
     */
    public int deleteAllAddressbookContacts() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String whereClause = FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(userId)};
        return ZKSDKDataManager.getInstance().getDatabase().delete(TABLE_ADDRESSBOOK_CONTACTS, whereClause,
                whereArgs);
    }

    /**
     * API to remove all address book records of the active user from the given database.
     *
     * @param database
     * SQLiteDatabase object
     * @return int to indicate success or failure by count of elements removed or not.
     */
    public int deleteAllAddressbookContacts(SQLiteDatabase database) {
        // This does the same as the no-argument overload, but on the database handle the caller
        // passes in instead of the shared one.
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String whereClause = FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(userId)};
        return database.delete(TABLE_ADDRESSBOOK_CONTACTS, whereClause, whereArgs);
    }

    /**
     * API to read all the contacts in the contact book. For each out going call we need to know if the destination
     * value is part of our contact book.
     *
     * @return HashMap of Long (contact id) as key and Array of {@link AddressbookContact} objects as value. List is big
     *         if the user has a lot of phone numbers.
     */
    public HashMap<Long, ArrayList<AddressbookContact>> getAllAddressbookContactsInHashTable() {
        HashMap<Long, ArrayList<AddressbookContact>> addressbookContacts = null;
        Long userId = UserDao.getInstance().getActiveUserId();
        // With no active user the result is an empty map, never null.
        if (userId == -1) {
            return new HashMap<Long, ArrayList<AddressbookContact>>();
        }

        Cursor cursor = null;
        try {
            String selection = FIELD_USER_ID + " = ?";
            String[] selectionArgs = {String.valueOf(userId)};
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            cursor = database.query(TABLE_ADDRESSBOOK_CONTACTS, PROJECTION_ADDRESSBOOK_CONTACTS_ALL, selection,
                    selectionArgs, null, null, null);
        } catch (SQLException ignore) {
        }
        addressbookContacts = new HashMap<Long, ArrayList<AddressbookContact>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long contactId = cursor.getLong(cursor.getColumnIndex(FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER));

                    // Rows are grouped by contact id. For example, rows (7,"111") and (7,"222")
                    // give one key 7 with a list of two entries.
                    ArrayList<AddressbookContact> addressbookContactsArray = addressbookContacts.get(contactId);
                    if (addressbookContactsArray == null) {
                        addressbookContactsArray = new ArrayList<AddressbookContact>();
                    }
                    addressbookContactsArray.add(new AddressbookContact(contactId, phoneNumber));
                    addressbookContacts.put(contactId, addressbookContactsArray);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return addressbookContacts;
    }

    /**
     * API to insert all the given {@link NativeContactsAccessHelper.ContactPhoneNumber} entries for the active user.
     *
     * @param contactPhoneNumbers
     *            list of {@link NativeContactsAccessHelper.ContactPhoneNumber} passed.
     * @return number of inserted rows, or -1 if there is no active user
     */
    public long insertContactsFromPhoneAddressBook(
            ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> contactPhoneNumbers) {
        long contactshandled = 0;
        // A null list returns 0, not the -1 used for no active user.
        if (contactPhoneNumbers == null) {
            return 0;
        }

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        int contactPhoneNumbersSize = contactPhoneNumbers.size();
        long contactId = 0;
        String phoneNumber = null;
        ContentValues values = null;

        // An empty list opens no transaction and returns 0.
        if (contactPhoneNumbersSize > 0) {
            SQLiteDatabase mdatabase = ZKSDKDataManager.getInstance().getDatabase();
            // All inserts run in one transaction, so the batch is committed together.
            mdatabase.beginTransaction();
            try {
                for (NativeContactsAccessHelper.ContactPhoneNumber contactPhoneNumber : contactPhoneNumbers) {
                    values = new ContentValues();
                    contactId = contactPhoneNumber.contactId;
                    phoneNumber = contactPhoneNumber.phoneNumber;

                    values.put(FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID, contactId);
                    values.put(FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER, phoneNumber);
                    values.put(FIELD_USER_ID, userId);
                    try {
                        // insertOrThrow raises an error on a UNIQUE violation. Catching it per row
                        // skips that duplicate without stopping the rest of the batch, and only
                        // rows actually inserted are counted.
                        long rowId = mdatabase.insertOrThrow(TABLE_ADDRESSBOOK_CONTACTS, null, values);
                        if (rowId != -1) {
                            contactshandled++;
                        }
                    } catch (SQLException ignore) {
                        continue;
                    }
                }// end of for
                // The transaction is marked successful only if the loop finishes. Otherwise
                // endTransaction rolls back every row in the batch.
                mdatabase.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                mdatabase.endTransaction();
            }
        }// end of if

        return contactshandled;
    }
}
