package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

/**
 * DAO for one row per number listed in a contact group: group, contact, identifier, number, name
 * and VoIP flag. Every row carries user_id, and every read, update and delete here is limited to
 * the active user.
 */
public class ContactGroupIdentifiersTable {
    private static final String TAG = "ContactGroupIdentifiersTable";
    private static final boolean DBG = false;

    public static final String CONTACT_GROUP_IDENTIFIERS_TABLE = "contact_group_identifiers";
    public static final String ROW_ID = BaseColumns._ID;
    public static final String CONTACT_GROUP_CONTACT_GROUP_ID = "group_id";
    public static final String CONTACT_GROUP_CONTACT_CONTACT_ID = "contact_id";
    public static final String CONTACT_GROUP_CONTACT_IDENTIFIER_ID = "identifier_id";
    public static final String CONTACT_GROUP_CONTACT_NUMBER = "number";
    public static final String CONTACT_GROUP_CONTACT_NAME = "name";
    public static final String CONTACT_GROUP_IS_VOIP_CALL = "is_voip_call";
    public static final String CONTACT_GROUP_USER_ID = "user_id";



    /**
     * Positions follow the column order of getCreateTableString. user_id is 7 because addUserId's
     * ALTER TABLE ADD appends it last, the same place the create string puts it.
     */
    public static final int CONTACT_GROUP_USER_ID_INDEX = 7;
    /**
     * Position 0 is the _id column, whatever the name says.
     */
    private static final int CONTACT_GROUP_CONTACT_ID_INDEX = 0;
    private static final int CONTACT_GROUP_CONTACT_GROUP_ID_INDEX = 1;
    private static final int CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX = 2;
    private static final int CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX = 3;
    private static final int CONTACT_GROUP_CONTACT_NUMBER_INDEX = 4;
    private static final int CONTACT_GROUP_CONTACT_NAME_INDEX = 5;
    private static final int CONTACT_GROUP_IS_VOIP_CALL_INDEX = 6;

    private static ContactGroupIdentifiersTable mInstance = null;

    private ContactGroupIdentifiersTable() {
    }

    /**
     * Adds user_id and gives every existing row this userId, since the update has no where clause.
     * If the column already exists, the ALTER throws first and the update is skipped, so existing
     * rows keep their owner.
     */
    public static void addUserId(SQLiteDatabase db, long userId) {
        try {
            db.execSQL("ALTER TABLE " + CONTACT_GROUP_IDENTIFIERS_TABLE +
                    " ADD " + CONTACT_GROUP_USER_ID + " INTEGER");

            ContentValues cv = new ContentValues();
            cv.put(CONTACT_GROUP_USER_ID, userId);
            db.update(CONTACT_GROUP_IDENTIFIERS_TABLE, cv, null, null);

        } catch (SQLiteException exception) {

        }
    }

    /**
     * Lazily creates the one shared instance. The class lock stops two threads that both saw null
     * from each building one.
     */
    public static ContactGroupIdentifiersTable getInstance() {
        if (mInstance == null) {
            synchronized (ContactGroupIdentifiersTable.class) {
                if (mInstance == null) {
                    mInstance = new ContactGroupIdentifiersTable();
                }
            }
        }
        return mInstance;
    }

    public static String getCreateTableString() {
        final String createTable =
                "CREATE TABLE IF NOT EXISTS "
                        + CONTACT_GROUP_IDENTIFIERS_TABLE
                        + " ("
                        + ROW_ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + CONTACT_GROUP_CONTACT_GROUP_ID
                        + " INTEGER, "
                        + CONTACT_GROUP_CONTACT_CONTACT_ID
                        + " INTEGER, "
                        + CONTACT_GROUP_CONTACT_IDENTIFIER_ID
                        + " INTEGER, "
                        + CONTACT_GROUP_CONTACT_NUMBER
                        + " VARCHAR, "
                        + CONTACT_GROUP_CONTACT_NAME
                        + " VARCHAR, "
                        + CONTACT_GROUP_IS_VOIP_CALL
                        + " INTEGER,"
                        + CONTACT_GROUP_USER_ID
                        + " INTEGER"
                        + ");";

        return createTable;
    }

    /**
     * Returns the new row id, or -1 when no user is active. The VoIP flag is stored as 1 or 0.
     */
    public long addContactIdInGroup(ZKSubItemInContactGroup groupContactList) {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return -1;
        }
        ContentValues groupCotactListValues = new ContentValues();
        groupCotactListValues.put(CONTACT_GROUP_CONTACT_GROUP_ID,
                groupContactList.getGroupId());
        groupCotactListValues.put(CONTACT_GROUP_CONTACT_CONTACT_ID,
                groupContactList.getContactId());
        groupCotactListValues.put(CONTACT_GROUP_CONTACT_IDENTIFIER_ID,
                groupContactList.getContactNumberId());
        groupCotactListValues.put(CONTACT_GROUP_CONTACT_NUMBER,
                groupContactList.getNumber());
        groupCotactListValues.put(CONTACT_GROUP_CONTACT_NAME, groupContactList.getName());
        groupCotactListValues.put(CONTACT_GROUP_IS_VOIP_CALL,
                groupContactList.isVoipCall() ? 1 : 0);
        groupCotactListValues.put(CONTACT_GROUP_USER_ID, userId);
        return ZKSDKDataManager.getInstance().insert(
                CONTACT_GROUP_IDENTIFIERS_TABLE, null, groupCotactListValues);
    }

    /**
     * The argument is matched against _id, not contact_id, so at most one row is removed.
     */
    public void deleteContactGroupForContactId(long contactListId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return;
        }

        final String deleteWhere =  ROW_ID + " = ? AND " + CONTACT_GROUP_USER_ID + " = ?";
        String[] args = new String[2];
        args[0] = contactListId + "";
        args[1] = String.valueOf(userId);
        ZKSDKDataManager.getInstance().delete(
                        CONTACT_GROUP_IDENTIFIERS_TABLE, deleteWhere, args);
    }
    
    
    /**
     * Returns the number of deleted rows, or -1 when no user is active.
     */
    public int deleteAllItemsInThisTable() {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return -1;
        }

        String whereArgs [] = new String[1];
        whereArgs[0] = String.valueOf(userId);

        return ZKSDKDataManager.getInstance().delete(
                CONTACT_GROUP_IDENTIFIERS_TABLE,
                CONTACT_GROUP_USER_ID + " = ?",
                whereArgs);
    }

    public ZKSubItemInContactGroup getGrouplistFromCursor(Cursor cursor) {
        long groupId = cursor.getLong(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX);
        long contactId = cursor.getLong(CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX);
        long contactNumberId =
                cursor.getLong(CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX);
        String number = cursor.getString(CONTACT_GROUP_CONTACT_NUMBER_INDEX);
        String name = cursor.getString(CONTACT_GROUP_CONTACT_NAME_INDEX);
        int voipCallNo = cursor.getInt(CONTACT_GROUP_IS_VOIP_CALL_INDEX);
        // Only a stored 1 reads as true; any other value is false.
        boolean voip = voipCallNo == 1 ? true : false;

        ZKSubItemInContactGroup contactIdInGroup =
                new ZKSubItemInContactGroup(groupId,
                        contactId, contactNumberId, number, name, voip);
        return contactIdInGroup;
    }

    public SubItemInContactGroupEx getGrouplistFromCursorEx(Cursor cursor) {
        // Unlike getGrouplistFromCursor, this also returns the row's _id, which updateEntries uses
        // to address the row.
        long rowId = cursor.getInt(CONTACT_GROUP_CONTACT_ID_INDEX);
        long groupId = cursor.getLong(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX);
        long contactId = cursor.getLong(CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX);
        long contactNumberId =
                cursor.getLong(CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX);
        String number = cursor.getString(CONTACT_GROUP_CONTACT_NUMBER_INDEX);
        String name = cursor.getString(CONTACT_GROUP_CONTACT_NAME_INDEX);
        int voipCallNo = cursor.getInt(CONTACT_GROUP_IS_VOIP_CALL_INDEX);
        boolean voip = voipCallNo == 1 ? true : false;

        SubItemInContactGroupEx contactIdInGroup =
                new SubItemInContactGroupEx(rowId, groupId,
                        contactId, contactNumberId, number, name, voip);
        return contactIdInGroup;
    }

    /**
     * Returns an empty list, never null, when no user is active or nothing matches.
     */
    public ArrayList<SubItemInContactGroupEx> getAllEntriesEx() {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return new ArrayList<>();
        }

        final String queryWhere = CONTACT_GROUP_USER_ID +
                " = ?";

        String[] args = new String[1];
        args[0] = String.valueOf(userId);

        Cursor cursor = ZKSDKDataManager.getInstance().query(
                CONTACT_GROUP_IDENTIFIERS_TABLE, null, queryWhere,
                args, null, null,
                null);

        int countIndex;

        if (null == cursor || (0 == (countIndex = cursor.getCount()))) {
            if (null != cursor) {
                cursor.close();
            }

            return new ArrayList<>(0);
        }

        ArrayList<SubItemInContactGroupEx> outList = new ArrayList<>(countIndex);
        // The count is above zero here, so moveToFirst lands on a row and the do-while reads it
        // before advancing.
        cursor.moveToFirst();
        do {
            SubItemInContactGroupEx groupListItem = getGrouplistFromCursorEx(cursor);
            outList.add(groupListItem);
        } while (cursor.moveToNext());
        cursor.close();

        return outList;
    }

    public ArrayList<ZKContactGroup> getListofGroupForContactId(int contactNumberId) {

        final ArrayList<ZKContactGroup> listOfContactGroupForContactNumber =
                new ArrayList<>();
        
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return listOfContactGroupForContactNumber;
        }

        try {
            final String queryWhere =
                    CONTACT_GROUP_CONTACT_IDENTIFIER_ID + " =? AND " +
                    CONTACT_GROUP_USER_ID + " = ?";

            String[] args = new String[2];
            args[0] = contactNumberId + "";
            args[1] = String.valueOf(userId);

            Cursor cursor = ZKSDKDataManager.getInstance().query(
                    CONTACT_GROUP_IDENTIFIERS_TABLE, null, queryWhere,
                    args, null, null,
                    null);

            // Each row yields its group's details. A group linked several times to this identifier
            // appears once per row, and groups whose details can't be found are left out.
            int count = cursor.getCount();
            ContactGroupTable contactGroupTableIns = ContactGroupTable.getInstance();

            if(count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int groupId = cursor.getInt(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX);

                    ZKContactGroup contactGroup =
                            contactGroupTableIns.getContactGroupDetailForId(groupId);
                    if (contactGroup != null) {
                        listOfContactGroupForContactNumber.add(contactGroup);
                    }
                }
            }

            cursor.close();

        } catch (SQLException se) {
        }

        return listOfContactGroupForContactNumber;
    }

    /**
     * The caller owns the returned cursor and must close it. There is no check for a missing
     * active user, so the query then runs with user id -1. Rows are ordered by name.
     */
    public Cursor getAllContactForGroupId(long groupId) {
        long userId = UserDao.getInstance().getActiveUserId();

        String selectionArgs[] = new String[2];
        selectionArgs[0] = "" + groupId;
        selectionArgs[1] = String.valueOf(userId);

        Cursor cursor = ZKSDKDataManager.getInstance().query(
                CONTACT_GROUP_IDENTIFIERS_TABLE, null,
                CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " +
                        CONTACT_GROUP_USER_ID + " = ?",
                selectionArgs, null, null,
                CONTACT_GROUP_CONTACT_NAME + " ASC");
        return cursor;
    }

    public int getNoOfContactsInList(long listId) {
        final long longUserId = UserDao.getInstance().getActiveUserId();
        if(longUserId == -1) {
            // -1 means no active user; 0 covers both an empty list and a failed query.
            return -1;
        }

        final String[] projection = new String[1];
        // COUNT(*) always yields a single row, so getInt(0) below is the count.
        projection[0] = "COUNT(*)";
        final String selection =
                CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " +
                CONTACT_GROUP_USER_ID + " = ?";
        String[] selectionArgs;
        selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(listId);
        selectionArgs[1] = String.valueOf(longUserId);

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = ZKSDKDataManager.getInstance().query(
                    CONTACT_GROUP_IDENTIFIERS_TABLE, projection, selection,
                    selectionArgs, null, null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the _id of the first row matching all four values for the active user, or -1 when
     * none matches. isZalteria is compared as the 1 or 0 stored in is_voip_call.
     */
    public long readIdOfMatchFirstRow(long groupId, long identifierId,
                                      String number, boolean isZalteria) {
        long longId = -1;
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return -1;
        }
        try
        {
            String selectionArgs[] = new String[5];
            selectionArgs[0] = "" + groupId;
            selectionArgs[1] = "" + identifierId;
            selectionArgs[2] = number;
            selectionArgs[3] = isZalteria ? "" + 1 : "" + 0;
            selectionArgs[4] = String.valueOf(userId);

            Cursor cursor = ZKSDKDataManager.getInstance().query(
                    CONTACT_GROUP_IDENTIFIERS_TABLE, null,
                    CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " +
                            CONTACT_GROUP_CONTACT_IDENTIFIER_ID + " = ? AND " +
                            CONTACT_GROUP_CONTACT_NUMBER + " = ? AND " +
                            CONTACT_GROUP_IS_VOIP_CALL + " = ? AND " +
                            CONTACT_GROUP_USER_ID + " = ?",
                    selectionArgs, null, null,
                    null);

            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // With a null projection, _id is at position 0.
                longId = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException se) {
        }

        return longId;
    }

    public int removeEntriesInContactGroup(final long groupId) {
        long longUserId = UserDao.getInstance().getActiveUserId();
        if(longUserId == -1) {
            return -1;
        }

        String contactGroupIdentifiersTableDeleteWhere;
        String[] wheres = new String[2];
        contactGroupIdentifiersTableDeleteWhere =
                ContactGroupIdentifiersTable.CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " +
                ContactGroupIdentifiersTable.CONTACT_GROUP_USER_ID + " = ?";
        wheres[0] = "" + groupId;
        wheres[1] = String.valueOf(longUserId);
        int re = ZKSDKDataManager.getInstance().delete(
                        CONTACT_GROUP_IDENTIFIERS_TABLE,
                        contactGroupIdentifiersTableDeleteWhere, wheres);

        return re;
    }

    /**
     * Deletes the rmvList rows and rewrites number and name of the modList rows, all addressed by
     * _id, in one transaction: either every statement commits or none does. The result counts
     * items handed in, not rows changed, so 2 removals and 3 modifications return 5 even if some
     * ids match nothing. Returns 0 on failure, on empty input and when no user is active.
     */
    public int updateEntries(ArrayList<SubItemInContactGroupEx> rmvList,
                                 ArrayList<SubItemInContactGroupEx> modList) {
        long longUserId = UserDao.getInstance().getActiveUserId();
        if(longUserId == -1) {
            return 0;
        }

        if(null == rmvList) {
            rmvList = new ArrayList<>(0);
        }

        if(null == modList) {
            modList = new ArrayList<>(0);
        }

        if(0 == rmvList.size() && 0 == modList.size()) {
            return 0;
        }

        int re = 0;
        ZKSDKDataManager zkSDKDataManager = ZKSDKDataManager.getInstance();
        // Statements use this handle directly so they share the transaction begun on it.
        SQLiteDatabase db = zkSDKDataManager.getDatabase();
        db.beginTransaction();
        try {
            for(int i = 0; i < rmvList.size(); i++) {
                SubItemInContactGroupEx contactGroupElem = rmvList.get(i);
                long rowId = contactGroupElem.getRowId();
                String contactGroupTableDeleteWhere = ROW_ID + "=? AND " +
                        CONTACT_GROUP_USER_ID + " = ?";

                String[] wheres = new String[2];
                wheres[0] = String.valueOf(rowId);
                wheres[1] = String.valueOf(longUserId);
                db.delete(CONTACT_GROUP_IDENTIFIERS_TABLE,
                        contactGroupTableDeleteWhere, wheres);
            }

            for(int i = 0; i < modList.size(); i++) {
                SubItemInContactGroupEx contactGroupElem = modList.get(i);
                long rowId = contactGroupElem.getRowId();


                String[] wheres = new String[2];
                wheres[0] = String.valueOf(rowId);
                wheres[1] = String.valueOf(longUserId);

                ContentValues cv = new ContentValues();
                cv.put(CONTACT_GROUP_CONTACT_NUMBER, contactGroupElem.getNumber());
                cv.put(CONTACT_GROUP_CONTACT_NAME, contactGroupElem.getName());
                db.update(CONTACT_GROUP_IDENTIFIERS_TABLE,
                        cv,
                        ROW_ID + "=? AND " +
                                CONTACT_GROUP_USER_ID + " = ?",
                        wheres);
            }

            // Marked successful only after every statement has run. An exception skips this line,
            // and endTransaction then rolls all of them back.
            db.setTransactionSuccessful();
            re = rmvList.size() + modList.size();

        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }

        return re;
    }

    /**
     * Same effect as deleteAllItemsInThisTable: removes every row of the active user and returns
     * the count, or -1 with no active user.
     */
    public int removeAllEntries() {
        long longUserId = UserDao.getInstance().getActiveUserId();
        if(longUserId == -1) {
            return -1;
        }

        String contactGroupIdentifiersTableDeleteWhere;
        String wheres[] = new String[1];
        contactGroupIdentifiersTableDeleteWhere =
                ContactGroupIdentifiersTable.CONTACT_GROUP_USER_ID + " = ?";

        wheres[0] = longUserId + "";

        int re = ZKSDKDataManager.getInstance().delete(
                CONTACT_GROUP_IDENTIFIERS_TABLE,
                contactGroupIdentifiersTableDeleteWhere, wheres);


        return re;
    }
}
